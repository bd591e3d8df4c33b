/*
 * Carries request parameters and page caches for the papers-adjust services as plain getters and
 * setters with no checks. In ItpSecondDraftFixAdjustServiceImpl, iPageCache supplies the
 * FIXVALUECACHE entry and the response model under cacheKey, childrenPagecache supplies showData,
 * and size selects the column for hjbd comparisons.
 */
package kd.taxc.itp.business.papers.adjust.vo;

import java.util.Date;

import kd.bos.form.IPageCache;

public class QueryBussinessVo {
    /**
     * 请求参数
     */
  private Long orgId;
  private Long taxsystem;
  private Date skssqq;
  private Date skssqz;
  private String templatetype;
  private String accounttype;
    /**
     * 存数据用
     */
  private IPageCache childrenPagecache;
    /**
     * Parent page cache; the adjust service reads the FIXVALUECACHE JSON and, under cacheKey, a
     * DeclareResponseModel from it.
     */
    private IPageCache iPageCache;
    /**
     * Key under which iPageCache holds the DeclareResponseModel that
     * getSecondDraftFixRowNeedRtaValue reads.
     */
    private String cacheKey;

    /**
     * Compared with 2 for hjbd comparisons; being an Integer, it throws NullPointerException there
     * when left unset.
     */
    private Integer size;
    private Long draftId;


    public QueryBussinessVo() {
    }

    /**
     * Sets only the six request fields, leaving both caches, cacheKey, size and draftId null until
     * their setters run.
     */
    public QueryBussinessVo(Long orgId, Long taxsystem, Date skssqq, Date skssqz, String templatetype, String accounttype) {
        this.orgId = orgId;
        this.taxsystem = taxsystem;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templatetype = templatetype;
        this.accounttype = accounttype;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaxsystem() {
        return taxsystem;
    }

    public void setTaxsystem(Long taxsystem) {
        this.taxsystem = taxsystem;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }

    public String getAccounttype() {
        return accounttype;
    }

    public void setAccounttype(String accounttype) {
        this.accounttype = accounttype;
    }

    public IPageCache getChildrenPagecache() {
        return childrenPagecache;
    }

    public void setChildrenPagecache(IPageCache childrenPagecache) {
        this.childrenPagecache = childrenPagecache;
    }

    public IPageCache getiPageCache() {
        return iPageCache;
    }

    public void setiPageCache(IPageCache iPageCache) {
        this.iPageCache = iPageCache;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Long getDraftId() {
        return draftId;
    }

    public void setDraftId(Long draftId) {
        this.draftId = draftId;
    }
}
