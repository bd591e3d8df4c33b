/*
 * Shows collected validation messages split on GaapConstant.SEPARATOR: a single line as an error
 * notification, several lines as one message box.
 */
package kd.taxc.itp.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.form.IFormView;
import kd.taxc.itp.common.constant.GaapConstant;

/**
 * 校验信息提示：按分隔符拆分收集到的信息，一条时错误提示，多条时以消息框逐行列出
 */
public class DealMessageUtils {

    public static void dealMessage(IFormView view, StringBuilder messages) {
        // Pattern.quote treats the separator as literal text, and blank pieces are dropped. So a,
        // an empty line, b and a trailing separator give two lines.
        List<String> lines = Arrays.stream(messages.toString().split(Pattern.quote(GaapConstant.SEPARATOR)))
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());
        // An empty or all-blank builder shows nothing.
        if (lines.size() == 1) {
            view.showErrorNotification(lines.get(0));
        } else if (lines.size() > 1) {
            view.showMessage(String.join(GaapConstant.SEPARATOR, lines));
        }
    }
}
