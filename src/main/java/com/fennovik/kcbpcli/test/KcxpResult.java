/*
 * Turns the result sets of a KCBP client call into a return code, a message and a list of records.
 * buildResult reads the first result set as status, taking the return code from column 2 and the
 * message from column 3. For each further result set it calls buildListResult when the result type
 * is "list", then closes the result set and cursor on the handle. buildListResult turns each
 * fetched row into a map keyed by the trimmed, upper-cased column name, and in paging mode 2 takes
 * the total count from the last row. Callers read the outcome through the getters, size() and
 * getResult().
 */
package com.fennovik.kcbpcli.test;

import com.fennovik.kcbpcli.KCBPClient;
import com.fennovik.kcbpcli.KCBPHandle;
import com.fennovik.kcbpcli.KCBPInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//通讯返回的结果记录集
public class KcxpResult
{
 
	private static final long serialVersionUID = -1611648073102034735L;
	private List<String>			columnNames			= null;
	/**
	 * Starts at -1, so a result whose first result set yields no row keeps -1 instead of 0, the
	 * value isSucceeded treats as success.
	 */
	private int					returnCode				= -1;
	private String				funcId					= "";
	private String				returnMessage			= "";
	private String				resultType				= "";
	private String				recordXml				= "";
	private List <Map>      recordArray = new ArrayList<Map>();
	private int recordSize=0;
	static long buildResult_tStart = 0L;
	static long buildResult_tMid1 = 0L;
	static long buildResult_tMid2 = 0L;
	static long buildResult_tEnd = 0L;
	static long buildListResult_time = 0L;
	
	/**
	 * In paging mode 2 this is the server's total count, not the number of maps in recordArray.
	 */
	public int size(){
		return recordSize;
	}
	
	public void setRecordSize(int recordSize) {
		this.recordSize = recordSize;
	}
	
	public static KcxpResult buildResult(KCBPClient kcbpCli,KCBPHandle handle,
			String funcId,String resultType,int file_no)
	{
		KcxpResult res = new KcxpResult();
		res.resultType = resultType;
	
		int rc=kcbpCli.KCBPCLI_SQLMoreResults(handle);
		if (rc!=0)
		{
			// 接收返回结果失败
			res.setErrorInfo(kcbpCli,handle);
			// Returns before the close calls below; the code and message come from the client's
			// error state for this handle.
			return res;
		}
		// 第一个结果集：返回码和返回信息
		if (kcbpCli.KCBPCLI_SQLFetch(handle)==0)
		{
			res.setReturnCode(Integer.parseInt(kcbpCli.KCBPCLI_RsGetCol(handle,2)));
			res.setReturnMessage(kcbpCli.KCBPCLI_RsGetCol(handle,3));
		}
			
		// Each extra result set rebuilds columnNames and recordArray, so with several list sets
		// only the last one remains.
		while (kcbpCli.KCBPCLI_SQLMoreResults(handle)==0)
		{
			if ("list".equals(resultType))			// 记录集结果类型--list
			   buildListResult(kcbpCli,handle,funcId,res,file_no);
			}
		
		kcbpCli.KCBPCLI_RsClose(handle);
		kcbpCli.KCBPCLI_SQLCloseCursor(handle);

		
		return res;
	}

	/*
	 * 将当前结果集打包为记录列表，返回记录数
	 */
	private static int buildListResult(KCBPClient kcbpCli,KCBPHandle handle,
			String strfuncId, KcxpResult res,int file_no)
	{
	
		
		int columnCount = kcbpCli.KCBPCLI_SQLNumResultCols(handle);
	
		// 准备输出结果集
		res.columnNames = new ArrayList<String>();
		
		// Names are read with zero-based indexes here, while the values below are read with i + 1.
		for (int i=0;i<columnCount;i++)
			res.columnNames.add(kcbpCli.KCBPCLI_RsGetColName(handle,i));

		// 打包输出记录集
		int rowNo=0;
		
		res.recordArray = new ArrayList<Map>();

		while (kcbpCli.KCBPCLI_SQLFetch(handle)==0)
		{
			++rowNo;
			
			Map record = new HashMap();
			
			

			String colname = "";
			String colvalue = "";
			for (int i = 0; i < res.columnNames.size(); i++)
			{
				colname = res.columnNames.get(i);
				// A column with no name gets no entry in the record map.
				if(colname==null || "".equals(colname))
					continue;
				
				KCBPInt rsCode = new KCBPInt();
				colvalue = kcbpCli.KCBPCLI_RsGetVal(handle, i + 1);
				if(rsCode.x!=0){
					System.out.println("【RESULT】: 取kcxp结果集字段["+colname+"]错误！返回代码 rsCode.x："+rsCode.x+" 返回结果 colvalue:"+colvalue);
				}
				record.put(colname.trim().toUpperCase(), colvalue);
				System.out.print(colname.trim().toUpperCase()+"="+colvalue+" ");
			}
			res.recordArray.add(record);
			
			System.out.println("");

		}
		
		// 分页模式2：最后一行的第一列为记录总数，取出后删除该行
		if(file_no==2){
			// Example: if 11 rows are fetched and the last row's first column is "250", recordSize
			// becomes 250 and 10 records are kept. A non-numeric value there throws
			// NumberFormatException.
			if(rowNo>0){
		   String key = res.columnNames.get(0).toUpperCase();
		  rowNo=Integer.parseInt((String)res.recordArray.get(res.recordArray.size()-1).get(key));

		  res.recordArray.remove(res.recordArray.size()-1);
			}
		}

		res.setRecordSize(rowNo);
		
		return rowNo;
	

	}

	
	public void setErrorInfo(KCBPClient kcbpCli,KCBPHandle handle)
	{
		returnCode = kcbpCli.KCBPCLI_GetErrorCode(handle);
		returnMessage = kcbpCli.KCBPCLI_GetErrorMsg(handle);
	}
	
    public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public String getReturnMessage() {
		return returnMessage;
	}

	public void setReturnMessage(String returnMessage) {
		this.returnMessage = returnMessage;
	}

	/**
	 * Puts recordXml under "records" only for the xml type; every other type, including list, gets
	 * recordArray.
	 */
	public Map getResult() {
		Map result = new HashMap();
		result.put("resultType", resultType);
		if ("xml".equals(resultType)) {
			result.put("records", recordXml);
		} 
		else
			result.put("records", recordArray);
		return result;
	}

	@SuppressWarnings("rawtypes")
	public List getRecordArray() {
		return recordArray;
	}

	@SuppressWarnings("rawtypes")
	public void setRecordArray(List<Map> recordArray) {
		this.recordArray = recordArray;
	}

	public String getRecordXml() {
		return recordXml;
	}

	public void setRecordXml(String recordXml) {
		this.recordXml = recordXml;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public String getFuncId() {
		return funcId;
	}

	public void setFuncId(String funcId) {
		this.funcId = funcId;
	}

	private boolean isSucceeded() {
		if (this.returnCode == 0) {
			return true;
		}
		return false;
	}
}
