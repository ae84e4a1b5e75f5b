// Stand-in for mediarouter-v7's MediaRouteSelector (android.support.v7.media), which no registry
// serves: the control categories a route must support to match.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = Collections.unmodifiableList(controlCategories);
    }

    /** True when the route supports one of the selector's control categories. */
    boolean matches(MediaRouter.RouteInfo route) {
        for (String category : controlCategories) {
            if (route.supportsControlCategory(category)) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private final List<String> controlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (!controlCategories.contains(category)) {
                controlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(controlCategories));
        }
    }
}
