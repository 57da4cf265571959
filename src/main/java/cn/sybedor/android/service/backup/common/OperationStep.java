package cn.sybedor.android.service.backup.common;

/**
 * 记录同步过程步骤
 *
 */
public enum OperationStep {
	/**
	 * Stages are grouped by data type: contact stages first, then call log, SMS and gallery.
	 */
	OP_DEFAULT,
	
	//取得本地联系人总条数start
	OP_GET_LOCAL_CONTACT_COUNT,
	//取得本地联系人总数end
	
	//获取本地联系人start
	OP_GET_LOCAL_CONTACT,
	//获取本地联系人end
	
	//取得云端联系人总条数start
	OP_GET_CLOUD_CONTACT_COUNT,
	//取得云端联系人总数end
	
	//获取云端联系人start
	OP_GET_CLOUD_CONTACT,
	//获取云端联系人end
	
	//删除本地现联系人start
	OP_DEL_LOCAL_CONTACT,
	//删除本地现联系人end
	
	//删除云端联系人start
	OP_DEL_CLOUD_CONTACT,
	//删除云端联系人end
	
	//导入联系人start
	OP_IMOPRT_CONTACT,
	//导入联系人end
	
	//上传联系人
	OP_UPLOAD_CONTACT,
	//上传联系人
	
	//计算联系人重复
	OP_CALC_REPEAT_CONTACT,
	//计算联系人重复end
	
	//计算联系人冲突
	OP_CALC_CONFLICT_CONTACT,
	//计算联系人冲突end
	
	//get calllog
	OP_GET_CALLLOG,
	//get calllog
	
	//upload calllog
	OP_UPLOAD_CALLLOG,
	//upload calllog
	
	//get sms
	OP_GET_SMS,
	//get sms
	
	//save sms
	OP_UPLOAD_SMS,
	//save sms
	
	//scan gallary
	OP_GALLARY_SCANING,
	//scan gallary
	
	//transport gallary
	OP_GALLARY_TRANSPORTING,
	//transport gallary
	
}
