package com.evnetra.drivin.app.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A delivery as the server lists it; only its first address line is read. Unknown JSON fields are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Delivery {
    private String mAddress1;

    @JsonProperty("address_1")
    public String getAdrress1() {
        return mAddress1;
    }

    @JsonProperty("address_1")
    public void setAdrress1(String address1) {
        mAddress1 = address1;
    }
}
