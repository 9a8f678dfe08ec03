/*
 * Exposes a flat client API built around a KCBPHandle: every method reads the CKCBPCli that
 * KCBPCLI_Init stored in the handle and forwards the call to that object's m_pKCBPCliBase. The
 * handle is the only state carried between calls, so KCBPCLI_Init must run on a handle before any
 * other method, because each of them casts the handle's x to CKCBPCli. When m_pKCBPCliBase is
 * null, a method skips the forward and returns its local default: 0 for int results and null for
 * strings and byte arrays. KCBPCLI_GetVersion is the exception and returns the KCBPInt field as
 * constructed. Otherwise, status codes, values and error details come straight from the base
 * object. This layer only trims some returned strings and fixes a few arguments, such as option id
 * 7, a null call control and the disconnect flag.
 */
package com.fennovik.kcbpcli;

import com.fennovik.kcbpcli.implemention.CKCBPCli;
import com.fennovik.kcbpcli.implemention.CKCBPCliBase;

/**
 * Holds no fields, so one instance can serve any number of handles. All per-connection state lives
 * in the CKCBPCli placed in each KCBPHandle.
 */
public class KCBPClient {

	/*******************************************************************
	 * 说明:初始化环境
	 * 参数:环境句柄
	 * 返回:0
	 *******************************************************************/
	public int KCBPCLI_Init(KCBPHandle handle) {
		// Each call builds a new CKCBPCli and stores it through setX. Whether its m_pKCBPCliBase
		// is filled depends on the CKCBPCli constructor, and every other method here tolerates
		// that field being null.
		CKCBPCli pKCBPCli  = new CKCBPCli();
		handle.setX(pKCBPCli);
		// Init returns 0 in every case, because it does no connecting or checking of its own.
		return 0;
	}

	
	/*******************************************************************
	 * 说明:释放KCBP 环境资源
	 * 参数:环境句柄
	 *******************************************************************/
	public int KCBPCLI_Exit(KCBPHandle handle) {
		int iRet = 0;
		// The cast requires handle.x to hold the CKCBPCli that KCBPCLI_Init stored. On a handle
		// that was never initialised, this cast or the field read on the next line throws instead
		// of returning an error code. The same pattern opens every method below.
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		// Destroy is called only when a base exists. Otherwise Exit returns 0, and the handle
		// keeps referencing its CKCBPCli because nothing here clears it.
		if(pKCBPCliBase != null){
			iRet = pKCBPCliBase.Destroy();
		}
		return iRet;
	}

	/*******************************************************************
	 * 说明:获取客户端API 版本
	 * 参数:环境句柄
	 * 返回:版本号
	 *******************************************************************/
	public int KCBPCLI_GetVersion(KCBPHandle handle) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		// The version arrives through the KCBPInt out-parameter. GetVersion's status lands in iRet
		// but is not passed back, so the caller sees only the version value.
		KCBPInt iversion = new KCBPInt();
		if(pKCBPCliBase != null){
			iRet = pKCBPCliBase.GetVersion(iversion);
		}
		// With no base, GetVersion is never called and x is returned as the KCBPInt constructor
		// left it.
		return iversion.x;
	}
	
	/*******************************************************************
	 * 说明:设置连接选项
	 * 参数:环境句柄,连接选项
	 *******************************************************************/
	public int KCBPCLI_SetConnectOption(KCBPHandle handle,
			tagKCBPConnectOption stKCBPConnection) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Option id 7 is the same id KCBPCLI_GetConnectOption passes, so both methods go
			// through the base's generic SetOption/GetOption for one option. Calling
			// KCBPCLI_SetOption with id 7 takes exactly this path.
			iRet = pKCBPCliBase.SetOption(7, stKCBPConnection);
		}
		return iRet;
	}
	
	
	/*******************************************************************
	 * 说明:获取连接选项
	 * 参数:环境句柄,连接选项
	 *******************************************************************/
	public int KCBPCLI_GetConnectOption(KCBPHandle handle,
			tagKCBPConnectOption stKCBPConnection) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// stKCBPConnection is passed by reference, so any changes the base makes to it reach
			// the caller. The int returned is the base's status, not the option itself.
			iRet = pKCBPCliBase.GetOption(7, stKCBPConnection);
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:连接服务器
	 * 参数:环境句柄,服务器名,用户名,密码
	 *******************************************************************/
	public int KCBPCLI_ConnectServer(KCBPHandle handle, String ServerName,
			String UserName, String Password) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Server name and credentials are forwarded exactly as given. No null or empty check
			// is done here.
			iRet = pKCBPCliBase.ConnectServer(ServerName, UserName, Password);
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:断开服务器通道(非强制)
	 * 参数:环境句柄
	 *******************************************************************/
	public int KCBPCLI_DisConnect(KCBPHandle handle) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// false selects the non-forced disconnect. KCBPCLI_DisConnectForce differs only by
			// passing true to the same base method.
			iRet = pKCBPCliBase.DisConnect(false);
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:断开服务器通道.
	 * 	强制断开连接
	 * 参数:环境句柄
	 *******************************************************************/
	public int KCBPCLI_DisConnectForce(KCBPHandle handle) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			iRet = pKCBPCliBase.DisConnect(true);
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:手工事务控制开始
	 * 参数:环境句柄
	 *******************************************************************/
	public int KCBPCLI_BeginWrite(KCBPHandle handle) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// This method opens manual transaction control. KCBPCLI_Commit and KCBPCLI_RollBack
			// are the matching ends and must be called on the same handle, because the transaction
			// lives in that handle's base.
			iRet = pKCBPCliBase.BeginWrite();
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:调用程序并提交(同步调用)
	 * 参数:环境句柄,程序名
	 *******************************************************************/
	public int KCBPCLI_CallProgramAndCommit(KCBPHandle handle,
			String ProgramName) {
		int iRet = 0;		
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Passing a null call control is what makes this the synchronous form.
			// KCBPCLI_ACallProgramAndCommit calls the same base method with a caller-supplied
			// tagCallCtrl.
			iRet = pKCBPCliBase.CallProgramAndCommit(ProgramName, null);
		}
		return iRet;
		}
	
	/*******************************************************************
	 * 说明:调用程序(同步调用)
	 * 参数:环境句柄,程序名
	 *******************************************************************/
	public int KCBPCLI_CallProgram(KCBPHandle handle,
			String ProgramName) {
		int iRet = 0;		
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Same pairing as above: null here, and a tagCallCtrl in KCBPCLI_ACallProgram, both
			// reaching the base's CallProgram.
			iRet = pKCBPCliBase.CallProgram(ProgramName, null);
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:手工事务控制时提交
	 * 参数:环境句柄
	 *******************************************************************/
	public int KCBPCLI_Commit(KCBPHandle handle) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Returns the base's commit status, or 0 when there is no base.
			iRet = pKCBPCliBase.Commit();
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:手工事务控制时回滚
	 * 参数:环境句柄
	 *******************************************************************/
	public int KCBPCLI_RollBack(KCBPHandle handle) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Returns the base's rollback status, or 0 when there is no base.
			iRet = pKCBPCliBase.RollBack();
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:扩展调用, 传入输入数据并取回输出数据
	 * 参数:程序名,标志,输入数据及长度,输出数据及长度
	 *******************************************************************/	
	public int KCBPCLI_CallEx (KCBPHandle handle, String ProgramName, int nFlag, Object pInput, int nInputLen, Object[] pOutput,KCBPInt pOutputLen){
		int iRet = 0;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// pOutput and pOutputLen are references, so anything the base stores in the array
			// slots or in the KCBPInt is visible to the caller. With no base, neither is touched
			// and 0 is returned.
			iRet = pKCBPCliBase.CallEx(ProgramName, nFlag, pInput, nInputLen, pOutput, pOutputLen);
		}
		return iRet;

	}	
	/*******************************************************************
	 * 说明:异步调用程序并提交
	 * 参数:ptagCallCtrl, 调用控制信息
	 *******************************************************************/
	public int KCBPCLI_ACallProgramAndCommit(KCBPHandle handle,
			String ProgramName, tagCallCtrl ptagCallCtrl) {
		int iRet = 0;		
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Reaches the same base method as KCBPCLI_CallProgramAndCommit. The only difference is
			// the non-null ptagCallCtrl.
			iRet = pKCBPCliBase.CallProgramAndCommit(ProgramName, ptagCallCtrl);
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:异步调用程序
	 * 参数:ptagCallCtrl, 调用控制信息
	 *******************************************************************/
	public int KCBPCLI_ACallProgram(KCBPHandle handle, String ProgramName,
			tagCallCtrl ptagCallCtrl) {
		int iRet = 0;		
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Same base method as KCBPCLI_CallProgram, with the caller's ptagCallCtrl instead of
			// null.
			iRet = pKCBPCliBase.CallProgram(ProgramName, ptagCallCtrl);
		}
		return iRet;
	}
	
	
	/*******************************************************************
	 * 说明:异步获取结果
	 * 参数:ptagCallCtrl 调用控制信息
	 *******************************************************************/
	public int KCBPCLI_GetReply(KCBPHandle handle, tagCallCtrl ptagCallCtrl) {
		int iRet = 0;		
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// The tagCallCtrl is forwarded unchanged. KCBPCLI_Cancel takes the same kind of object
			// and forwards it the same way.
			iRet = pKCBPCliBase.GetReply(ptagCallCtrl);
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:取消异步调用
	 * 参数:ptagCallCtrl
	 *******************************************************************/
	public int KCBPCLI_Cancel(KCBPHandle handle, tagCallCtrl ptagCallCtrl) {
		int iRet = 0;		
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			iRet = pKCBPCliBase.Cancel(ptagCallCtrl);
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:获取指定key值
	 * 参数:key:键值
	 * 返回:key对应的值字符串
	 *******************************************************************/
	public String KCBPCLI_GetValue(KCBPHandle handle, String KeyName){
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		String strvalue = null;
		if (pKCBPCliBase != null){
			// The base's string is returned as is, without trimming. When there is no base, null
			// is returned.
			strvalue = pKCBPCliBase.GetValue(KeyName);
		}
		return strvalue;
	}
	
	/*******************************************************************
	 * 说明:设置key-value对
	 * 参数:key:键值
	 * 		vlu:值
	 *******************************************************************/
	public int KCBPCLI_SetValue(KCBPHandle handle, String KeyName, String Vlu) {
		int Ret = 0;		
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Key and value are forwarded untouched; the int is the base's status.
			Ret = pKCBPCliBase.SetValue(KeyName, Vlu);
		}
		return Ret;
	}
	
	/*******************************************************************
	 * 说明:获取二进制类型
	 *******************************************************************/
	public int KCBPCLI_GetVal(KCBPHandle handle, String szKeyName, byte[] pValue,
			KCBPInt pSize) {
		int iRet = 0;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// pValue and pSize are references, so the base's writes into them reach the caller.
			// The int is the base's status.
			iRet = pKCBPCliBase.GetVal(szKeyName, pValue, pSize);
		}
		return iRet;

	}

	/*******************************************************************
	 * 说明:设置二进制类型
	 *******************************************************************/
	public int KCBPCLI_SetVal(KCBPHandle handle, String szKeyName, byte[] pValue, int nSize) {
		int iRet = 0;		
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// nSize travels separately from the array. This layer does not compare it with
			// pValue.length.
			iRet = pKCBPCliBase.SetVal(szKeyName, pValue, nSize);
		}
		return iRet;
	}

//表格操作
	/*******************************************************************
	 * 说明:创建表格
	 * 参数:Name:表格名称
	 * 		ColNum: 列个数
	 * 		pColInfo: 列名
	 *******************************************************************/
	public int KCBPCLI_RsCreate(KCBPHandle handle, String Name, int ColNum,
			String pColInfo) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Forwards to the base's RsCreate. KCBPCLI_RsNewTable takes the same three arguments
			// but calls the base's RsNewTable instead.
			iRet = pKCBPCliBase.RsCreate(Name, ColNum, pColInfo);
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:新建表格
	 * 参数:Name:表格名称
	 * 		ColNum: 列个数
	 * 		pColInfo: 列名
	 *******************************************************************/
	public int KCBPCLI_RsNewTable(KCBPHandle handle, String Name, int ColNum,
			String pColInfo) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Same arguments as KCBPCLI_RsCreate, but they go to the base's RsNewTable.
			iRet = pKCBPCliBase.RsNewTable(Name, ColNum, pColInfo);
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:添加新行
	 *******************************************************************/
	public int KCBPCLI_RsAddRow(KCBPHandle handle) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Row building uses this call together with the RsSetCol/RsSetVal family, which set
			// values on the current row, and KCBPCLI_RsSaveRow, which saves it.
			iRet = pKCBPCliBase.RsAddRow();
		}
		return iRet;
	}
	
	
	/*******************************************************************
	 * 说明:保存新行
	 *******************************************************************/
	public int KCBPCLI_RsSaveRow(KCBPHandle handle) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Returns the base's save status, or 0 when there is no base.
			iRet = pKCBPCliBase.RsSaveRow();
		}
		return iRet;
	}

	/*******************************************************************
	 * 说明:设置当前行值
	 * 参数:col:列id
	 * 		value:值
	 *******************************************************************/
	public int KCBPCLI_RsSetCol(KCBPHandle handle, int Col, String Value) {
		int iRet = 0;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Col is forwarded as an index with no range check at this layer.
			iRet = pKCBPCliBase.RsSetCol(Col, Value);
		}
		return iRet;
	}
	
	
	/*******************************************************************
	 * 说明:设置当前行值
	 * 参数:ColName:列名;Value:值
	 *******************************************************************/
	public int KCBPCLI_RsSetColByName(KCBPHandle handle, String ColName,
			String Value) {
		int iRet = 0;		
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// The column is chosen by name in the base rather than by index.
			iRet = pKCBPCliBase.RsSetColByName(ColName, Value);
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:插入二进制数据
	 * 参数:Col:列id
	 * 		pBuff:数组
	 * 		nLen： 长度
	 * 返回:0
	 *******************************************************************/
	public int KCBPCLI_RsSetVal(KCBPHandle handle, int Col, byte[] pBuff, long nLen) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// The base call's result is not captured, so iRet stays 0 whatever the write does.
			// nLen is a long and is forwarded as such.
			pKCBPCliBase.RsSetVal(Col, pBuff, nLen);
		}
		return iRet;
	}
	
	
	/*******************************************************************
	 * 说明:插入二进制数据
	 * 参数:ColName:列名
	 * 		pBuff:数组
	 * 		nLen： 长度
	 * 返回:0
	 *******************************************************************/
	public int KCBPCLI_RsSetValByName(KCBPHandle handle, String ColName,
			byte[] pBuff, long nLen) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Calls the base's name-keyed RsSetVal overload. As with the index form, the base's
			// result is dropped and 0 is returned.
			pKCBPCliBase.RsSetVal(ColName, pBuff, nLen);
		}
		return iRet;

	}
	
	/*******************************************************************
	 * 说明:打开表格
	 *******************************************************************/ 
	public int KCBPCLI_RsOpen(KCBPHandle handle) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Returns the base's RsOpen status, or 0 when there is no base.
			iRet = pKCBPCliBase.RsOpen();
		}
		return iRet;
	}
	
	
	/*******************************************************************
	 * 说明:判断table组里是否还有表格
	 *******************************************************************/
	public int KCBPCLI_RsMore(KCBPHandle handle) {
		int iRet = 0;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Returns whatever int the base's RsMore gives for whether more tables remain, or 0
			// when there is no base.
			iRet = pKCBPCliBase.RsMore();
		}
		return iRet;
	}
	
	
	/*******************************************************************
	 * 说明:释放表格资源
	 * 参数:handle:环境句柄
	 *******************************************************************/
	public int KCBPCLI_RsClose(KCBPHandle handle) {
		int iRet = 0;	
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Returns the base's RsClose status, or 0 when there is no base.
			iRet = pKCBPCliBase.RsClose();
		}
		return iRet;
	}
	
	
	/*******************************************************************
	 * 说明:获取表格名称
	 * 参数:handle:环境句柄
	 * 返回:表格名称
	 *******************************************************************/
	public String KCBPCLI_RsGetCursorName(KCBPHandle handle) {
		String strName = null;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// The name is returned untrimmed, unlike KCBPCLI_RsGetColName.
			strName = pKCBPCliBase.RsGetCursorName();
		}
		return strName;
	}
	

	/*******************************************************************
	 * 说明:获取表格各列名称
	 * 参数:handle:环境句柄
	 * 返回:表格各列名称
	 *******************************************************************/
	public String KCBPCLI_RsGetColNames(KCBPHandle handle) {
		String strNames = null;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// All column names come back as the single string the base returns, untrimmed, or null
			// when there is no base.
			strNames = pKCBPCliBase.RsGetColNames();
		}
		return strNames;
	
	}
	
	/*******************************************************************
	 * 说明:获取表格某列名称
	 * 参数:handle:环境句柄;	index:下标
	 * 返回:某列名称(去除首尾空白)
	 *******************************************************************/
	public String KCBPCLI_RsGetColName(KCBPHandle handle, int index) {
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		String strName = null;
		if(pKCBPCliBase != null){
			strName = pKCBPCliBase.RsGetColName(index);
		}
		// The null test covers both a missing base and a null from the base. trim then strips
		// surrounding whitespace, so "  NAME " becomes "NAME".
		if (strName!=null){
			strName = strName.trim();
		}
		return strName;
	}
	
	/*******************************************************************
	 * 说明:获取下一行内容
	 *******************************************************************/
	public int KCBPCLI_RsFetchRow(KCBPHandle handle) {
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		int iRet = 0;
		if(pKCBPCliBase != null){
			// Returns the base's fetch status, or 0 when there is no base.
			iRet = pKCBPCliBase.RsFetchRow();
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:根据方向和偏移取行
	 * 参数:handle:环境句柄
	 * 		nOrientation: 方向
	 * 		nOffset: 偏移
	 *******************************************************************/
	public int KCBPCLI_RsFetchRowScroll(KCBPHandle handle, int nOrientation,
			int nOffset) {
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		int iRet = 0;
		if(pKCBPCliBase != null){
			// nOrientation and nOffset are forwarded as given, with no interpretation at this
			// layer.
			iRet = pKCBPCliBase.RsFetchRowScroll(nOrientation, nOffset);
		}
		return iRet;
	}

	
	/*******************************************************************
	 * 说明:获取列表某列内容
	 * 参数:Col:列id
	 * 返回:列字符串
	 *******************************************************************/
	public String KCBPCLI_RsGetCol(KCBPHandle handle, int Col){
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		String strcol = null;
		if(pKCBPCliBase != null){
			// Reads the base's RsGetCol and returns the text untrimmed, unlike KCBPCLI_RsGetVal.
			strcol = pKCBPCliBase.RsGetCol(Col);
		}
		return strcol;		
	}
	
	/*******************************************************************
	 * 说明:获取列表某列内容
	 * 参数:colname:列名称
	 * 返回:列字符串
	 *******************************************************************/
	public String KCBPCLI_RsGetColByName(KCBPHandle handle, String colname){
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		String strcol = null;
		if(pKCBPCliBase != null){
			// Uses the base's name-keyed RsGetCol overload; the result is not trimmed.
			strcol = pKCBPCliBase.RsGetCol(colname);
		}
		return strcol;		
	}

	/*******************************************************************
	 * 说明:获取某列的值(去除首尾空白)
	 * 参数:Col:列id
	 * 返回:列字符串
	 *******************************************************************/
	public String KCBPCLI_RsGetVal(KCBPHandle handle, int Col) {
		String strval = null;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			strval = pKCBPCliBase.RsGetVal(Col);
		}
		// Trimming runs only after the null test, so a missing base yields null instead of an
		// exception. For example, " 12.50 " comes back as "12.50".
		if (strval!=null){
			strval =strval.trim();
		}
		return strval;
	}
	
	/*******************************************************************
	 * 说明:根据列名获取某列的值(去除首尾空白)
	 * 参数:ColName:列名
	 * 返回:列字符串
	 *******************************************************************/
	public String KCBPCLI_RsGetValByName(KCBPHandle handle, String ColName) {
		String strValue = null;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			strValue = pKCBPCliBase.RsGetVal(ColName);
		}
		// Same null-then-trim order as the index form, applied to the base's name-keyed RsGetVal.
		if (strValue!=null){
			strValue =strValue.trim();
		}
		return strValue;		

	}
	
	/*******************************************************************
	 * 说明:以二进制方式取
	 * 参数:Col_idx:列id
	 * 返回:二进制数据
	 *******************************************************************/
	public byte[] KCBPCLI_RsGetValBytes(KCBPHandle handle, int Col_idx) {
		byte[] pkt = null;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// Maps to the base's RsGetColBytes. The array is returned without trimming or copying
			// at this layer, or null when there is no base.
			pkt = pKCBPCliBase.RsGetColBytes(Col_idx);
		}
		return pkt;
	}
			
	/*******************************************************************
	 * 说明:获取表行数
	 * 参数:handle:环境句柄
	 * 返回:行数
	 *******************************************************************/
	public int KCBPCLI_RsGetRowNum(KCBPHandle handle){
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		int irows = 0;
		if(pKCBPCliBase != null){
			// Returns the current table's row count from the base. With no base it returns 0, the
			// same value an empty table gives.
			irows = pKCBPCliBase.RsGetRowNum();
		}
		return irows;	
	}
	/*******************************************************************
	 * 说明:获取表列数
	 * 参数:handle:环境句柄
	 * 返回:列数
	 *******************************************************************/
	public int KCBPCLI_RsGetColNum(KCBPHandle handle){
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		int icols = 0;
		if(pKCBPCliBase != null){
			// Returns the current table's column count from the base, or 0 when there is no base.
			icols = pKCBPCliBase.RsGetColNum();
		}
		return icols;	
		
	}
	
	
	
	/*******************************************************************
	 * 说明:获取指定表行数
	 * 参数:nt:表索引
	 * 返回:行数
	 *******************************************************************/
	public int KCBPCLI_RsGetTableRowNum(KCBPHandle handle, int nt){
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		int irows = 0;
		if(pKCBPCliBase != null){
			// nt selects a table by index. No range check is done here, and 0 is returned when
			// there is no base.
			irows = pKCBPCliBase.RsGetTableRowNum(nt);
		}
		return irows;	
	}
	
	
	/*******************************************************************
	 * 说明:获取指定表列数
	 * 参数:nt:表索引
	 * 返回:列数
	 *******************************************************************/
	public int KCBPCLI_RsGetTableColNum(KCBPHandle handle, int nt){
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		int icols = 0;
		if(pKCBPCliBase != null){
			// Returns the column count of table nt from the base, or 0 when there is no base.
			icols = pKCBPCliBase.RsGetTableColNum(nt);
		}
		return icols;			
	}


	/*******************************************************************
	 * 说明:获取错误号
	 * 参数:环境句柄
	 * 返回:错误号
	 *******************************************************************/
	public int KCBPCLI_GetErrorCode(KCBPHandle handle) {
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		int iRet = 0;
		if(pKCBPCliBase != null){
			// Returns 0 when there is no base, so at this layer a missing base looks the same as
			// an error code of 0.
			iRet = pKCBPCliBase.GetErrorCode();
		}
		return iRet;
	}
	
	/*******************************************************************
	 * 说明:获取错误信息
	 * 参数:环境句柄
	 * 返回:错误信息(去除首尾空白)
	 *******************************************************************/
	public String KCBPCLI_GetErrorMsg(KCBPHandle handle){
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		String strError = null;
		if(pKCBPCliBase != null){
			strError = pKCBPCliBase.GetErrorMsg();
		}
		// Surrounding whitespace is trimmed, so " timeout " becomes "timeout"; null stays null.
		if (strError!=null){
			strError = strError.trim();
		}
		return strError;
	}

	/*******************************************************************
	 * 说明:获取此次通讯包大小
	 * 参数:环境句柄
	 * 返回:通讯包大小
	 *******************************************************************/
	public int KCBPCLI_GetCommLen(KCBPHandle handle) {
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		int iRet = 0;
		if(pKCBPCliBase != null){
			// Returns the packet size the base reports, or 0 when there is no base.
			iRet = pKCBPCliBase.GetCommLen();
		}
		return iRet;
	}
	
	
	/**
	 * timeout is forwarded unchanged; its units and range are whatever the base's SetCliTimeOut
	 * takes.
	 */
	public int KCBPCLI_SetCliTimeOut(KCBPHandle handle, int timeout){
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		int iRet = 0;
		if(pKCBPCliBase != null){
			iRet = pKCBPCliBase.SetCliTimeOut(timeout);
		}
		return iRet;
	}
	
	public int KCBPCLI_SetOption(KCBPHandle handle,int iOption,Object key){
		// Reads the handle through getX rather than the x field used elsewhere. The base's return
		// is passed straight back, or 0 when there is no base.
		CKCBPCli pKCBPCli = (CKCBPCli)handle.getX();
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			return pKCBPCliBase.SetOption(iOption, key);
		}
		return 0;
	}
	
	/**
	 * Although declared to return Object, it returns the int status from the base's GetOption
	 * autoboxed to Integer, and Integer 0 when there is no base.
	 */
	public Object KCBPCLI_GetOption(KCBPHandle handle,int index,Object pValue) {
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		int iRet = 0;
		if(pKCBPCliBase != null){
			iRet =  pKCBPCliBase.GetOption(index,pValue);
		}
		return iRet;
	}
	
	/**
	 * Mirrors KCBPCLI_ConnectServer but calls the base's SQLConnect.
	 */
	public int KCBPCLI_SQLConnect(KCBPHandle handle,String ServerName,String UserName,String Password){
		int iRet = 0;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			iRet = pKCBPCliBase.SQLConnect(ServerName, UserName, Password);
		}
		return iRet;	
	}
	
	public int KCBPCLI_SQLDisconnect(KCBPHandle handle)	{
		int iRet = 0;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			// false is always passed, so this class offers no forced variant of the SQL
			// disconnect.
			iRet = pKCBPCliBase.SQLDisconnect(false);
		}
		return iRet;		
	}
	
	/**
	 * szProgramName goes to the base's SQLExecute, and its status is returned.
	 */
	public int KCBPCLI_SQLExecute(KCBPHandle handle,String szProgramName){
		int iRet = 0;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			iRet = pKCBPCliBase.SQLExecute(szProgramName);
		}
		return iRet;
	}
	
	/**
	 * Returns the SQL result's column count from the base, or 0 when there is no base.
	 */
	public int KCBPCLI_SQLNumResultCols(KCBPHandle handle){
		int iRet = 0;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			iRet = pKCBPCliBase.SQLNumResultCols();
		}
		return iRet;
	}
	
	/**
	 * The cursor name is returned untrimmed, or null when there is no base.
	 */
	public String KCBPCLI_SQLGetCursorName(KCBPHandle handle)	{
		String strName = null;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			strName = pKCBPCliBase.SQLGetCursorName();
		}
		return strName;
	}

	/**
	 * All SQL column names come back as one untrimmed string, or null when there is no base.
	 */
	public String KCBPCLI_SQLGetColNames(KCBPHandle handle){
		String strNames = null;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			strNames = pKCBPCliBase.SQLGetColNames();
		}
		return strNames;
	}
	
	/**
	 * Only nCol reaches the base's SQLGetColName, and the result is not trimmed, unlike
	 * KCBPCLI_RsGetColName.
	 */
	public String KCBPCLI_SQLGetColName(KCBPHandle handle, int nCol, int nLen){
		String strName = null;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			strName = pKCBPCliBase.SQLGetColName(nCol);
		}
		return strName;
	}
	
	/**
	 * Returns the base's SQLFetch status, or 0 when there is no base.
	 */
	public int KCBPCLI_SQLFetch(KCBPHandle handle){
		int iRet = 0;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			iRet = pKCBPCliBase.SQLFetch();
		}
		return iRet;		
	}

	/**
	 * Returns the base's answer on further result sets, or 0 when there is no base.
	 */
	public int KCBPCLI_SQLMoreResults(KCBPHandle handle){
		int iRet = 0;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			iRet = pKCBPCliBase.SQLMoreResults();
		}
		return iRet;		
	}
	
	
	/**
	 * Returns the base's SQLCloseCursor status, or 0 when there is no base.
	 */
	public int KCBPCLI_SQLCloseCursor(KCBPHandle handle){
		int iRet = 0;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			iRet = pKCBPCliBase.SQLCloseCursor();
		}
		return iRet;
		
	}
	
	/**
	 * nType is forwarded without interpretation at this layer.
	 */
	public int KCBPCLI_SQLEndTran(KCBPHandle handle, int nType) {
		int iRet = 0;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			iRet = pKCBPCliBase.SQLEndTran(nType);
		}
		return iRet;	
	}

	/**
	 * Returns 0 after forwarding, because the base's SetSystemParam result is not read.
	 */
	public int KCBPCLI_SetSystemParam(KCBPHandle handle,int nIndex, String SystemParam){
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			pKCBPCliBase.SetSystemParam(nIndex, SystemParam);
		}
		return 0;
	}

	/**
	 * nIndex selects which parameter the base returns; null is returned when there is no base.
	 */
	public String KCBPCLI_GetSystemParam(KCBPHandle handle,int nIndex){
		String strParam = null;
		CKCBPCli pKCBPCli = (CKCBPCli)handle.x;
		CKCBPCliBase pKCBPCliBase = pKCBPCli.m_pKCBPCliBase;
		if(pKCBPCliBase != null){
			strParam = pKCBPCliBase.GetSystemParam(nIndex);
		}
		return strParam;
	}
}
