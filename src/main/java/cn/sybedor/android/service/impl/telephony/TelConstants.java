package cn.sybedor.android.service.impl.telephony;

/**
 * Marker of the telephony (contact tracking) classes; they read no member of it.
 */
public interface TelConstants {
}
