/*
 * Checked error for bad brackets or failed conversion; extending Throwable, it escapes catch
 * (Exception).
 */
package io.github.quadevan;

public class GsonExtensionUtilException extends Throwable{

    public GsonExtensionUtilException(String errorMessage) {
        super(errorMessage);
    }
}
