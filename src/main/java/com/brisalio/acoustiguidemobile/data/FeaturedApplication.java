/*
 * A plain holder with public fields. The package-private empty constructor leaves all three null,
 * and the other constructor leaves icon null.
 */
package com.brisalio.acoustiguidemobile.data;

/**
 * Another app shown to the user: where to get it, its title and its icon's address.
 */
public class FeaturedApplication {
    public String url;
    public String title;
    public String icon;

    FeaturedApplication() {
    }

    public FeaturedApplication(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
