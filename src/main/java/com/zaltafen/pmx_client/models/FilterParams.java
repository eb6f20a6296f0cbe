package com.zaltafen.pmx_client.models;

import java.util.Date;

/**
 * Date range of the covers filter; either date may be null.
 */
public class FilterParams {

    private Date mDateFrom;
    private Date mDateTo;

    /**
     * The dates are kept as given, not copied, so later changes to them show here.
     */
    public FilterParams(Date dateFrom, Date dateTo) {
        mDateFrom = dateFrom;
        mDateTo = dateTo;
    }

    public Date getDateFrom() {
        return mDateFrom;
    }

    public Date getDateTo() {
        return mDateTo;
    }
}
