// Stand-in for the host platform's bill show parameter, written from this project's calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private OperationStatus billStatus = OperationStatus.ADDNEW;

    public OperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(OperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
