package xyz.dalnozo.app;

import java.util.Arrays;
import java.util.List;

/** Decides which pushes belong to the stored owner and which notice routes may be opened. */
final class PushPolicy {
    private static final List<String> WITH_ID = Arrays.asList("service", "order", "shop_order", "timeline",
            "shop_timeline", "product", "software_product");
    private static final List<String> WITHOUT_ID = Arrays.asList("home", "services", "categories", "orders",
            "shop_orders", "profile", "password", "documents", "notifications", "public_notices", "shop", "cart",
            "software", "software_cart", "finance_hub", "recharge", "chat", "vendor");

    private PushPolicy() {}

    static boolean accepts(long owner, String storedBinding, String binding, String id) {
        return owner > 0 && storedBinding != null && storedBinding.matches("[0-9a-f]{32}")
                && storedBinding.equals(binding) && id != null && id.matches("[1-9][0-9]{0,8}");
    }

    /** Sign-in pages, checkout and finance forms are never opened from a notice. */
    static boolean route(String route, int resourceId) {
        return resourceId > 0 ? WITH_ID.contains(route) : resourceId == 0 && WITHOUT_ID.contains(route);
    }
}
