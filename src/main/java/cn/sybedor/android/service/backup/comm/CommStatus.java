/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package cn.sybedor.android.service.backup.comm;

public class CommStatus {

}
