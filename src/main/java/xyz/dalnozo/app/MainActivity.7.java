package xyz.dalnozo.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final NativeImages images;
    private JSONObject user;
    private LinearLayout body;
    private NativeApi.Upload upload;

    /**
     * Unknown codes are returned unchanged. Completed and delivered share one label.
     */
    private String status(String s){ switch(s){ case "pending":return "অপেক্ষমাণ"; case "processing":return "প্রসেসিং"; case "approved":return "অনুমোদিত"; case "completed":case "delivered":return "সম্পন্ন"; case "rejected":return "প্রত্যাখ্যাত"; case "cancelled":return "বাতিল"; case "shipped":return "পাঠানো হয়েছে"; case "paid":return "পরিশোধিত"; case "unpaid":return "অপরিশোধিত"; case "refunded":return "ফেরত দেওয়া হয়েছে"; default:return s; }}

    private void orderProgress(LinearLayout p,String status,boolean product,JSONArray events){
     // The labels must stay index-aligned with steps, one label per step.
     String[] steps=product?new String[]{"pending","processing","shipped","delivered"}:new String[]{"pending","approved","processing","completed"};
     String[] labels=product?new String[]{"অর্ডার গ্রহণ করা হয়েছে","অর্ডার প্রস্তুত হচ্ছে","কুরিয়ারে পাঠানো হয়েছে","ডেলিভারি সম্পন্ন"}:new String[]{"আবেদন গ্রহণ করা হয়েছে","আবেদন অনুমোদন","প্রসেসিং চলছে","কাজ সম্পন্ন"};
     // A later event with the same status overwrites an earlier one, so the last timestamp listed
     // wins. Null entries are skipped.
     Map<String,String> time=new HashMap<>(); if(events!=null)for(int i=0;i<events.length();i++){JSONObject e=events.optJSONObject(i);if(e!=null)time.put(e.optString("status"),e.optString("created_at"));}
     // This is -1 for any status outside the step list, such as rejected or cancelled.
     int current=Arrays.asList(steps).indexOf(status);
     LinearLayout timeline=card(p); timeline.addView(text("সর্বশেষ অগ্রগতি",18,0xff064e3b,true));space(timeline,12);
     // For a status off the step list, show the raw status chip and every event in order instead
     // of the step timeline.
     if(current<0){timeline.addView(statusChip(status));if(events!=null)for(int i=0;i<events.length();i++){JSONObject e=events.optJSONObject(i);note(timeline,status(e.optString("status"))+" · "+e.optString("created_at"));}return;}
     // A step counts as done only when an event carries its status, not by its position, so an
     // earlier step with no event shows a hollow dot and "time not recorded". Its connector turns
     // green only when that step is done.
     for(int i=0;i<steps.length;i++){boolean done=time.containsKey(steps[i]),active=i==current;LinearLayout row=row();row.setGravity(Gravity.TOP);LinearLayout mark=column();mark.setGravity(Gravity.CENTER_HORIZONTAL);TextView dot=text(done?"✓":active?"●":"○",18,done||active?0xff008415:0xffb8c8be,true);dot.setGravity(Gravity.CENTER);mark.addView(dot,new LinearLayout.LayoutParams(dp(30),dp(30)));if(i<steps.length-1){View line=new View(this);line.setBackgroundColor(done?0xff008415:0xffdde6df);mark.addView(line,new LinearLayout.LayoutParams(dp(2),dp(30)));}row.addView(mark,new LinearLayout.LayoutParams(dp(40),-2));LinearLayout content=column();content.setPadding(dp(8),dp(2),dp(6),dp(12));content.addView(text(labels[i],16,active||done?0xff000000:0xff577067,active||done));
      // With no timestamp, the text depends on position: the active step reads "current", later
      // steps read "waiting", earlier ones read "not recorded".
      String t=time.get(steps[i]);content.addView(text(t!=null&&!t.isEmpty()?t:(active?"বর্তমান অবস্থা":i>current?"অপেক্ষমাণ":"সময় রেকর্ড হয়নি"),12,0xff577067,false));
      if(active)content.setBackground(background(0xffeff9ef,8));row.addView(content,new LinearLayout.LayoutParams(0,-2,1));timeline.addView(row);}
    }

    private void order(int id,boolean product){
      // The endpoint depends on the order kind. A response with no "order" object renders nothing.
      request((product?"shop_order":"order")+"&id="+id,null,d->{JSONObject o=d.optJSONObject("order");if(o==null)return;
       LinearLayout head=row();head.addView(text("অর্ডার নম্বর: #"+id,15,0xff123e30,true),new LinearLayout.LayoutParams(0,-2,1));
       // Only the bare numeric id is copied, without the leading '#'.
       ImageButton copy=new ImageButton(this);copy.setImageDrawable(new ServiceSymbolDrawable(this,0xf0c5));copy.setPadding(dp(12),dp(12),dp(12),dp(12));copy.setBackgroundColor(0);copy.setContentDescription("অর্ডার নম্বর কপি করুন");head.addView(copy,new LinearLayout.LayoutParams(dp(44),dp(44)));copy.setOnClickListener(x->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Order",Integer.toString(id)));toast("অর্ডার নম্বর কপি হয়েছে।");});
       body.addView(head);
       LinearLayout c=card(body);LinearLayout top=row();top.addView(text(product?"পণ্যের অর্ডার":o.optString("service_name"),18,0xff064e3b,true),new LinearLayout.LayoutParams(0,-2,1));top.addView(statusChip(o.optString("status")));c.addView(top);space(c,12);
       // Product orders store the amount in "total", service orders in "price".
       c.addView(text("মোট মূল্য: ৳ "+o.optString(product?"total":"price"),17,0xff064e3b,true));
       // Any payment method other than "wallet" is shown as cash on delivery.
       if(product)note(c,(o.optString("payment_method").equals("wallet")?"ওয়ালেট":"ক্যাশ অন ডেলিভারি")+" · "+status(o.optString("payment_status")));
       c.setContentDescription("অর্ডার টাইমলাইন দেখুন");c.setOnClickListener(x->open(product?"shop_timeline":"timeline",id,true));
       if(product){JSONArray items=o.optJSONArray("items");if(items!=null){
          LinearLayout pc=card(body);pc.addView(text("অর্ডারের পণ্য",19,0xff064e3b,true));for(int z=0;z<items.length();z++){JSONObject ii=items.optJSONObject(z);space(pc,12);
           LinearLayout r=row();ImageView img=new ImageView(this);img.setScaleType(ImageView.ScaleType.FIT_CENTER);img.setBackground(background(0xffedf6f0,10));
           r.addView(img,new LinearLayout.LayoutParams(dp(64),dp(64)));String u=ii.optString("image_url");if(!u.isEmpty())images.load(u,img);else img.setImageDrawable(new NativeIcon(6,0xff064e3b));
           LinearLayout meta=column();meta.setPadding(dp(12),0,0,0);meta.addView(text(ii.optString("name"),16,0xff123e30,true));note(meta,"পরিমাণ "+ii.optInt("quantity")+" · ৳ "+ii.optString("price"));r.addView(meta,new LinearLayout.LayoutParams(0,-2,1));pc.addView(r);}}
         JSONArray deliveries=o.optJSONArray("couriers");LinearLayout del=card(body);del.addView(text("কুরিয়ার ও ডেলিভারি",19,0xff064e3b,true));
         if(deliveries==null||deliveries.length()==0)note(del,"অ্যাডমিন কুরিয়ার তথ্য যুক্ত করলে এখানে দেখা যাবে।");
         else for(int z=0;z<deliveries.length();z++){JSONObject d2=deliveries.optJSONObject(z);space(del,10);
          detail(del,"দোকান",d2.optString("vendor_name"));detail(del,"কুরিয়ার",d2.optString("courier_name"));
          // Prefer consignment_id and fall back to manual_reference only when it is empty.
          detail(del,"ট্র্যাকিং নম্বর",d2.optString(d2.optString("consignment_id").isEmpty()?"manual_reference":"consignment_id"));detail(del,"অবস্থা",status(d2.optString("stage")));
          note(del,d2.optString("provider_status"));
          String person=d2.optString("courier_person"),phone=d2.optString("courier_phone");
          if(!person.isEmpty())detail(del,"দায়িত্বপ্রাপ্ত ব্যক্তি",person);
          // The call button appears only for 7 to 40 characters of digits, spaces, plus,
          // parentheses or hyphens. The dialled number keeps only plus and digits, e.g. "+880 (17)
          // 1234-5678" becomes "+8801712345678".
          if(!phone.isEmpty()){detail(del,"যোগাযোগ",phone);if(phone.matches("[+0-9 ()-]{7,40}"))button(del,"কুরিয়ারকে ফোন করুন",()->external("tel:"+phone.replaceAll("[^+0-9]","")),false);}
          JSONArray evs=d2.optJSONArray("events");if(evs!=null)for(int q=0;q<evs.length();q++){JSONObject e=evs.optJSONObject(q);note(del,status(e.optString("stage"))+" · "+e.optString("created_at"));}}
       }
       LinearLayout info=card(body);info.addView(text(product?"ডেলিভারি ঠিকানা":"আবেদনের তথ্য",19,0xff064e3b,true));space(info,12);
       // Email comes from the signed-in user, not the order, and appears only when non-empty.
       detail(info,"গ্রাহক",o.optString("customer_name"));detail(info,"মোবাইল",o.optString(product?"phone":"customer_phone"));if(!user.optString("email").isEmpty())detail(info,"ইমেইল",user.optString("email"));detail(info,product?"পূর্ণ ঠিকানা":"ফর্মের তথ্য",o.optString(product?"address":"details"));
       JSONArray tracking=o.optJSONArray("tracking");if(tracking!=null&&tracking.length()>0){LinearLayout history=card(body);history.addView(text("সর্বশেষ আপডেট",19,0xff064e3b,true));for(int t=0;t<tracking.length();t++){JSONObject trk=tracking.optJSONObject(t);note(history,status(trk.optString("status"))+" · "+trk.optString("created_at")+"\n"+trk.optString("note"));}}
       if(!product){String lnk=o.optString("result_link");if(!lnk.isEmpty())button(info,"ফলাফলের লিংক খুলুন",()->external(lnk),true);
        // The result file is offered only when has_result is exactly 1. The default filename is
        // built from the id.
        if(o.optInt("has_result")==1)button(info,"ফলাফলের ফাইল সংরক্ষণ",()->saveResult(id,o.optString("result_filename","demo-order-"+id)),true);}
       if(!product){LinearLayout at=card(body);at.addView(text("অর্ডারের ফাইল",18,0xff064e3b,true));JSONArray arr=o.optJSONArray("attachments");if(arr!=null)for(int a=0;a<arr.length();a++){JSONObject f=arr.optJSONObject(a);if(f!=null)button(at,"ডাউনলোড · "+f.optString("filename"),()->saveAttachment(id,f.optInt("id"),f.optString("filename")),false);}
        // Uploads are offered only while the order is pending, processing or approved, and need a
        // file picked in the slot first. On success the order is reopened to show the new
        // attachment.
        if(Arrays.asList("pending","processing","approved").contains(o.optString("status"))){note(at,"PDF, JPG, PNG বা WebP • সর্বোচ্চ ১০MB। আগের ফাইল রাখা হবে।");uploadSlot(at,NativeApi.obj("key","document","label","নতুন ডকুমেন্ট"));button(at,"ফাইল আপলোড করুন",()->{if(upload==null){toast("আগে ফাইল নির্বাচন করুন।");return;}request("order_attachment_upload",NativeApi.obj("order_id",id),upload,r->{toast(r.optString("_message"));open("order",id,false);});},true);}}
      });
    }
    private void financeHub(){
      heading("মোবাইল ব্যাংকিং","");
      // A missing "available" object or banking flag hides the whole hub. Once banking is on, its
      // button always shows, while recharge and data depend on their own flags.
      request("finance_catalog&q=services",null,d->{JSONObject a=d.optJSONObject("available");if(a==null||!a.optBoolean("banking")){note(body,"মোবাইল ব্যাংকিং সেবাটি বর্তমানে বন্ধ আছে।");return;}
       LinearLayout c=card(body);if(a.optBoolean("mobile"))button(c,"মোবাইল রিচার্জ",()->open("finance",-10,true),false);
       if(a.optBoolean("data"))button(c,"ডাটা প্যাকেজ",()->open("finance",-12,true),false);
       button(c,"মোবাইল ব্যাংকিং",()->open("finance",-11,true),false);});
    }
}
