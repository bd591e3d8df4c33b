// Stand-in for the host platform's Save operation, written from this project's calls.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
