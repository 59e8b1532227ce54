/*
 * Serializable search result set: a key string plus the list of matching entities.
 */
package com.pelranor.local.weather.report.weather.radar.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {

    public String key = "";
    public List<SearchAddressEntity> results;

}
