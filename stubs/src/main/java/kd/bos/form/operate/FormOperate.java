// Stand-in for the host platform's form operation, written from this project's calls.
package kd.bos.form.operate;

public class FormOperate {

    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The operation object the host builds for a key: save, status changes, or nothing built in. */
    public static FormOperate of(String key) {
        FormOperate op;
        switch (key) {
            case "save":
                op = new kd.bos.entity.operate.Save();
                break;
            case "enable":
            case "disable":
            case "audit":
            case "unaudit":
            case "submit":
                op = new kd.bos.entity.operate.StatusConvert();
                break;
            case "delete":
                op = new FormOperate();
                break;
            default:
                op = new kd.bos.entity.operate.Donothing();
        }
        op.setOperateKey(key);
        return op;
    }
}
