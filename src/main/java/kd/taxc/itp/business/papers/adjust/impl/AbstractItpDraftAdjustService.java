/*
 * Default checks for the year-opening adjustment services: adjusting and cancelling are both
 * needed whenever a comparison object is given. Subclasses supply doAdjust and cancelAdjust.
 */
package kd.taxc.itp.business.papers.adjust.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.itp.business.papers.adjust.ItpDraftAdjustService;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 底稿年初数校准服务基类：有比对表时即校准、取消校准
 */
public abstract class AbstractItpDraftAdjustService implements ItpDraftAdjustService {

    @Override
    public boolean checkIsNeedAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        // isNotEmpty is false for null, so a missing comparison bill skips the step.
        return ObjectUtils.isNotEmpty(dynamicObject);
    }

    @Override
    public boolean checkIsNeedCancelAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        return ObjectUtils.isNotEmpty(dynamicObject);
    }
}
