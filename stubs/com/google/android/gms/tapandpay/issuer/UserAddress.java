// Part of the Tap and Pay stand-in.
package com.google.android.gms.tapandpay.issuer;

public class UserAddress {
    private final String name;

    private UserAddress(String name) {
        this.name = name;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String name;

        /**
         * Only a name can be set here; the Tap and Pay library's builder also takes address lines,
         * locality, region, country, postal code and phone number.
         */
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public UserAddress build() {
            return new UserAddress(name);
        }
    }
}
