/*
 * Defines folder paths by string concatenation from ROOT. For example, BACKUP_PIC_CAMERA is "/" +
 * "[MobileBackup]" + "/[Pictures]" + "/[Camera Album]", giving "/[MobileBackup]/[Pictures]/[Camera
 * Album]".
 */
package cn.sybedor.android.service;

import cn.sybedor.android.provider.KssFolder;

public interface SystemFolderDef {
	public static final String SHARE_ROOT = "[ShareBox]";
	public static final String SENDED_SHARE = "/" + SHARE_ROOT +"/[Send]";
	public static final String RECEIVED_SHARE = "/" + SHARE_ROOT + "/[Receive]";
	public static final String ROOT = "/";
	public static final String MUSIC = ROOT + "[Music]";
	public static final String PIC = ROOT + "[Pictures]";
	public static final String PIC_CAMERA = PIC + "/[Camera Album]";
	public static final String MOBILE_PIC = PIC + "/[MobilePhoto]";
	public static final String VIDEO = ROOT + "[Videos]";
	public static final String VIDEO_CAMERA= VIDEO + "/[Camera Album]";
	public static final String DOC = ROOT + "[Documents]";
	public static final String BOOKS = ROOT + "[Books]";
	public static final String APP = ROOT + "[Applications]";
	public static final String BACKUP = ROOT + "[MobileBackup]";
	public static final String BACKUP_PIC = BACKUP + "/[Pictures]";
	public static final String BACKUP_PIC_CAMERA = BACKUP_PIC + "/[Camera Album]";
	public static final String BACKUP_VIDEO = BACKUP + "/[Videos]";
	public static final String BACKUP_VIDEO_CAMERA = BACKUP_VIDEO + "/[Camera Album]";
	public static final String BACKUP_DOC = BACKUP + "/[Documents]";
	public static final String BACKUP_APP = BACKUP + "/[Applications]";
	public static final String BACKUP_MUSIC = BACKUP + "/[Music]";
	public static final String BACKUP_OTHER = BACKUP + "/[Other]";
	
	/**
	 * Unlike the other fields, this is not a compile-time constant. It is computed by a KssFolder
	 * call when the interface is first initialized, and reading it triggers that initialization.
	 */
	public static final String SHARE = KssFolder.getShareRoot();
}
