/*
 * The converter named on HclSettingsEntity's hclStatus column, fixing AbstractConverterJson's
 * target type to HclStatus.
 */
package com.pelreren.jss.dal.entity;

import com.pelreren.jss.core.objects.HclStatus;

public class HclStatusConverterJson extends AbstractConverterJson<HclStatus>
{
    public HclStatusConverterJson()
    {
        super(HclStatus.class);
    }
}
