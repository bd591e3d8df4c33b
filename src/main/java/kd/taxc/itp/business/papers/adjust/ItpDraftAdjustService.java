package kd.taxc.itp.business.papers.adjust;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

/**
 * 底稿年初数校准服务
 */
public interface ItpDraftAdjustService {

    /**
     * 是否需要校准
     * @param vo 草稿信息
     * @param dynamicObject 计提与申报比对表
     */
    boolean checkIsNeedAdjust(QueryBussinessVo vo, DynamicObject dynamicObject);

    /**
     * 校准，result中key是要调整的单元格，value是调整之后的值
     */
    void doAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject);

    /**
     * 是否需要取消校准
     */
    boolean checkIsNeedCancelAdjust(QueryBussinessVo vo, DynamicObject dynamicObject);

    /**
     * 取消校准，result中key是要还原的单元格，value是还原之后的值
     */
    void cancelAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject);
}
