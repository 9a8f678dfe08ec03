/*
 * Carries request/reply calls over KCXP message queues. Server definitions come from the
 * class-path settings file or from SetOption. Connect picks a matching definition, and
 * BuildConnection opens a send connection and queue and a receive connection and queue. For each
 * call, KCBPCall has Call turn the caller's parameters into a 126-byte header of fixed-width ASCII
 * fields, and SendRequest puts the body as packets of at most 4084 bytes under one message id,
 * using the packet index as correlation id. ReceiveAnswer then gets the reply packets and joins
 * their bodies, and KCBPGetSpecficReply hands the result back. All methods share
 * m_stConnectionInfo, the reassembly buffer m_pReceiveBuffer and the counter m_nPacketIndex;
 * KCBPCall calls Connect itself when a handle is missing, and put or get failures with reason
 * 2054, 2003 or 2004 reconnect before returning.
 */
package com.fennovik.kcbpcli.implemention;

import com.fennovik.kcbpcli.KCBPInt;
import com.fennovik.kcbpcli.tagKCBPConnectOption;
import com.fennovik.kcbpcli.util.CBase64;
import com.fennovik.kcbpcli.util.Cryption;
import com.fennovik.kcbpcli.util.Misc;
import com.fennovik.kcxp.KCXPAPI;
import com.fennovik.kcxp.KCXPGMO;
import com.fennovik.kcxp.KCXPMD;
import com.fennovik.kcxp.KCXPOD;
import com.fennovik.kcxp.KCXPPMO;
import com.fennovik.kcxp.KCXPPint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

public class CKCBPECI {  
    
	/**
	 * Per-instance connection state: up to 16 server definitions, the selected slot, the stored
	 * credentials, the live handles and the values behind SetOption and GetOption. The code casts
	 * hSendConn and hReceiveConn to KCXPAPI and hSendObj and hReceiveObj to KCXPPint; the two
	 * connection fields hold the same object when nConnectHandle is 1. When nCurrentProtocal is
	 * 24, connecting and disconnecting go through the XA methods instead.
	 */
	private class tagConnectionInfo{
		tagKCBPConnectOption[] stKCBPConnection;
		tagKCBPXAConnectOption[] stKCBPXAConnection;
		boolean  bConnectionCache;
		int nCurrentProtocal;
		int nCurrentConnection;		
		String  szServerName;
		String  szUserName;
		String  szPlainPassword;
		String  szCipherPassword;
		Object   hSendConn;
		Object   hSendObj;
		Object   hReceiveConn;
		Object   hReceiveObj;
		int    nTimeout;
		int    nTraceMode;
		int    nCryptMode;
		int    nCompressMode;
		int    nParity;
		int    nVerifySequence;
		int    nConnectHandle;
		int    nConfirm;
		int    nGroupIdMode;
		int	   nReceivePacketByGroup;
		int    hKCBPXADLL;
		Object pKCBPXAHandle;
		
		public tagConnectionInfo(){
			// Sixteen slots, the same bound every loop over definitions uses; empty slots stay
			// null and each reader skips them.
			stKCBPConnection=new tagKCBPConnectOption[16];
			stKCBPXAConnection=new tagKCBPXAConnectOption[16];
			nCurrentConnection=0;
			hSendConn=null;
			hSendObj=null;
			hReceiveConn=null;
			hReceiveObj=null;			
		}
	};
	
	/**
	 * Raw wire header in which each field is a fixed-width array of ASCII bytes.
	 * PacketHeadRaw2Buffer writes the fields in declaration order and Buffer2Packet reads them in
	 * the same order. The widths add up to 126 bytes (2+1+1+10+6+1+5+5+5+12+8+12+26+8+5+6+10+3),
	 * which KCBPPacketHeadRaw_Size computes and both the send and receive code use as the body
	 * offset.
	 */
	class KCBPPacketHeadRaw{
		public byte[]					Version;  	                   
		public byte[]					PackageType;	                   
		public byte[]					PackageTypeExtend;	               
		public byte[]					ConnectionID;	                   
		public byte[]					PacketIndex;	                   
		public byte[]					EOP;	                           
		public byte[]					OriginalNode;                	   
		public byte[]					SendNode;                     	   
		public byte[]					DestNode;                     	   
		public byte[]				    AdapterAddress=new byte[12];   	   
		public byte[]				    Username=new byte[8];          	   
		public byte[]					Password=new byte[12];    	       
		public byte[]					KCBPSerial=new byte[26];   	   
		public byte[]				    ServiceName=new byte[8];    	   
		public byte[]					PacketLength;    	               
		public byte[]					ReturnCode;    	               
		public byte[]					Reserved=new byte[10];   	       
		public byte[]					Parity=new byte[3];
		
		public KCBPPacketHeadRaw(){
			  Version=new byte[2];
			  PackageType=new byte[1];
			  PackageTypeExtend=new byte[1];
			  ConnectionID=new byte[10];
			  PacketIndex=new byte[6];
			  EOP=new byte[1];
			  OriginalNode=new  byte[5];
			  SendNode= new  byte[5];
			  DestNode=new  byte[5];
			  AdapterAddress=new byte[12];
			  Username=new byte[8];
			  Password=new byte[12];
			  KCBPSerial=new byte[26];
			  ServiceName=new byte[8];
			  PacketLength=new byte [5];
			  ReturnCode= new byte [6];
			  Reserved=new byte[10];
			  Parity=new byte[3];
		}
	}	
	
	//所有的整数需要转换为ASCII码之后在存储到相应的字段内
	class KCBPPacketHeadCooked{
		/**
		 * Parsed form of the same header. PacketHeadCooked2Raw writes PackageType and
		 * PackageTypeExtend as hexadecimal through formatXStr, the other numbers as zero-padded
		 * decimal through int2str, and the strings space-padded through copyStr. The string fields
		 * must be non-null when converted.
		 */
		public int					Version;  
		public int					PackageType;	   
		public int					PackageTypeExtend;	    
		public int					ConnectionID;	  
		public int					PacketIndex;	
		public int					EOP;	            
		public int					OriginalNode;                	   
		public int					SendNode;                     	   
		public int					DestNode;                     	   
		public String				AdapterAddress;         	   
		public String				Username;        	   
		public String				Password;  	       
		public String				KCBPSerial;	   
		public String				ServiceName; 	   
		public int					PacketLength;   	   
		public int					ReturnCode;   	   
		public String				Reserved;  
		public byte[]				Parity=new byte[3];
	}
	
	/**
	 * A header plus the body bytes it describes. When Buffer2Packet reuses the body array, it may
	 * be longer than the valid data, so the header's PacketLength, not PacketBody.length, gives
	 * the data size.
	 */
	class KCBPPacket{
		KCBPPacketHeadRaw stKCBPPacketHeadRaw;
		byte[] PacketBody;
		
		KCBPPacket(){
			stKCBPPacketHeadRaw=new KCBPPacketHeadRaw();
			PacketBody=null;
		}
	};
	
	/**
	 * Reassembly buffer for replies: ReceiveAnswer appends each packet's body here and writes the
	 * combined header. KCBPCall creates it with 32672 bytes and replaces it on a later call once
	 * it has grown.
	 */
	KCBPPacket						m_pReceiveBuffer;
	/**
	 * Capacity of m_pReceiveBuffer.PacketBody, kept in step with it whenever ReceiveAnswer grows
	 * the array.
	 */
	int							    m_nReceiveBufferSize;
	/**
	 * Expected index of the next reply packet. It is also the correlation id ReceiveAnswer
	 * matches, and after a successful KCBPCall it is returned to the caller as szCorrelId.
	 */
	int							    m_nPacketIndex;	
	String							m_szAdapterAddress;
	/**
	 * Used as the first eight characters of generated message ids and of the group id.
	 */
	String							m_szAdapterAddressBase64;
	/**
	 * Group id set on outgoing messages and matched on replies when nGroupIdMode allows it; the
	 * constructor builds it and option 15 can replace it.
	 */
	String							m_szGroupId;
	String						    m_szLogDir;
	String  						m_szLogDirRaw;
	/**
	 * Pre-incremented for each generated message id, so ids made in the same millisecond still
	 * differ.
	 */
	int								m_nSerial;
	/**
	 * Process id, used in the group id and as the first word of each generated message id.
	 */
	int							    m_nKey;
	tagConnectionInfo				m_stConnectionInfo;
	/**
	 * Static, so option 20 changes the value seen by every instance.
	 */
	public static int					g_nPoolSize=0;
	public static int					g_nNullInputValuePass=1;
	
	private class XID{  
		public long  formatID;
		public long  gtrid_length;
		public long  bqual_length;
		public char  data[]=new char[128];
	}
	
	public int AX_Reg(int rmid, XID xid, long flags){
		return 0;
	}
	
	public int AX_Unreg(int rmid, long flags){
		return 0;
	}
	
	/**
	 * Largest message put on the send queue, header included; after the 126-byte header each
	 * packet carries at most 3958 body bytes.
	 */
	public static final int KCBP_SEND_BUF_SIZE=4084;
	/**
	 * Size of the get buffer, of a fresh reassembly buffer, and of each step by which the
	 * reassembly buffer grows.
	 */
	public static final int KCBP_RECEIVE_BUF_SIZE=32672;
	/**
	 * SendRequest marks every eighth packet it sends with EOP bit 2.
	 */
	public static final int KCBP_PACKETS_PER_GROUP=8;
	/**
	 * The client's settings file, read from the class path.
	 */
	public static final String KCBP_CONFIG_FILE="kcbpcli.properties";
	
	private class tagKCBPXAConnectOption{
		public    char                  szServerName[]=new char[32+1];
		public    int                   nProtocal;
		public    char                  szSwitchLoadFile[]=new char[128+1];
		public    char                  szXAEntry[]=new char[32+1];
		public    char                  szXAOpen[]=new char[512+1];
		public    char                  szXAClose[]=new char[128+1];
		public    char                  szXASerial[]=new char[20+1];
		public    char                  szXAOption[]=new char[512];
	};
	
    /**
     * Sets the option defaults and derives the identifiers this client stamps on messages: an
     * adapter address from the MAC address, the process id as m_nKey, and a group id that joins
     * both with a key hashed from the working directory.
     */
    public CKCBPECI() {
    	byte[] szTemp=null;
    	
    	m_pReceiveBuffer = null;
        m_nReceiveBufferSize = 0;    	
    	
        m_stConnectionInfo = new tagConnectionInfo();
    	m_stConnectionInfo.hReceiveConn = null;
    	m_stConnectionInfo.hReceiveObj = null;
    	m_stConnectionInfo.hSendConn = null;
    	m_stConnectionInfo.hSendObj = null;
    	m_stConnectionInfo.nTraceMode = 0;
    	m_stConnectionInfo.nCryptMode = 3;
    	m_stConnectionInfo.nCompressMode = 0;
    	m_stConnectionInfo.nParity = 0;
    	m_stConnectionInfo.nVerifySequence = 0;
    	m_stConnectionInfo.nTimeout = 120;
    	m_stConnectionInfo.nConnectHandle = 1;
    	m_stConnectionInfo.nConfirm = 1;
    	m_stConnectionInfo.nGroupIdMode = 1;
    	m_stConnectionInfo.nReceivePacketByGroup = 1;
    	
    	m_nPacketIndex = 0;
    	
    	// Keeps the first 8 of the uppercase hex characters, that is the first four MAC bytes. A
    	// missing MAC, or one shorter than that, leaves the address empty, and the %8s formats
    	// then pad it to eight spaces in the ids.
    	String macaddress=getMacAddress();
    	if (macaddress==null||macaddress.length()<8) 
    		m_szAdapterAddress= "";
    	else  m_szAdapterAddress= getMacAddress().substring(0, 8);
    	
		m_szAdapterAddressBase64 = m_szAdapterAddress;
    	
		m_nSerial = 0;
		m_szGroupId = "";

		
		try {
			File dir = new File(".");
			szTemp=dir.getCanonicalPath().getBytes();
		} catch (IOException e) {
			e.printStackTrace();
		}       
		
    	// Adds the square of each path byte and then shifts left by 8. The int wraps, so only the
    	// last three bytes of the path still affect the result, and its low eight bits are always
    	// zero.
    	int key=0;
    	for (int i=0;i<szTemp.length;i++){
    		key+=szTemp[i]*szTemp[i];
    		key <<= 8;
    	}
    		
        // Reads the runtime name as "pid@host"; the part before '@' must parse as an int, or
        // Integer.valueOf throws.
        String processName = ManagementFactory.getRuntimeMXBean().getName();
        String processID =processName.substring(0, processName.indexOf('@'));
        
        m_nKey=Integer.valueOf(processID);
        // Gives 24 characters: the adapter address right-aligned in 8, then m_nKey and the path
        // key as 8 uppercase hex digits each. For example, process 4660 puts "00001234" in the
        // middle.
        m_szGroupId = String.format("%8s%08X%08X", m_szAdapterAddressBase64, m_nKey, key);
        
		m_szLogDir = "";
		m_szLogDirRaw = "";
        
    } 
    
    /**
     * Returns the hardware address of the interface that carries the local host address as
     * uppercase hex, two characters per byte. A lookup failure, a missing interface or a missing
     * hardware address yields an empty string instead of an exception.
     */
    String getMacAddress() { 
    	String macaddress="";
    	try { 
	    	InetAddress address = InetAddress.getLocalHost();   
	    	NetworkInterface ni = NetworkInterface.getByInetAddress(address);   
	    	if (ni==null) return macaddress;
	    	byte[] mac = ni.getHardwareAddress();
	    	if (mac==null) return macaddress;	   		
	    	for (int i = 0; i < mac.length; i++) {
	    		macaddress+=String.format("%02X",mac[i]);
	    	}  
    	} catch (UnknownHostException e) {
		e.printStackTrace();
    	} catch (SocketException e) {
		e.printStackTrace();
    	}
    	return macaddress;
    } 
    
	/**
	 * Loads every definition from the settings file whose name or group equals szServerName into
	 * slots 0 upward, overwriting what was there, and returns how many were stored. The scan reads
	 * indexes 0, 1, 2 and so on, and stops at the first index with no name or after 16 matches. So
	 * with server.0 and server.2 defined but no server.1, server.2 is never read.
	 */
	int ReadKCBPConfigFile(String szServerName)
	{
		tagKCBPConnectOption stKCBPConnectOption = new tagKCBPConnectOption();
		int nCount = 0;
		for (int i=0; nCount<16 && 
			ReadKCBPConfigFile(i, stKCBPConnectOption)==0; i++)
		{
			if (szServerName.compareTo(stKCBPConnectOption.szServerName)==0 || 
				szServerName.compareTo(stKCBPConnectOption.szReserved)==0)
			{
				m_stConnectionInfo.stKCBPConnection[nCount++] = stKCBPConnectOption;
				// each stored definition keeps its own object
				stKCBPConnectOption = new tagKCBPConnectOption();
			}
		}

		return nCount;
	};

	int ReadKCBPConfigFile(String szServerName, tagKCBPConnectOption pOption)
	{		
		return 0;
	};

	/**
	 * Fills pOption from server definition nIndex of the settings file (keys
	 * "server.<nIndex>.name", ".group", ".protocol", ".address", ".port", ".sendq", ".receiveq").
	 * Returns 1 when there is no such definition or no file.
	 */
	int ReadKCBPConfigFile(int nIndex, tagKCBPConnectOption pOption)
	{
		// The file is loaded again for every index, so a scan of n definitions can read it up to
		// n+1 times.
		Properties config = LoadKCBPConfigFile();
		String szPrefix = "server." + nIndex + ".";
		if (config == null || config.getProperty(szPrefix + "name") == null)
			return 1;
		pOption.szServerName = config.getProperty(szPrefix + "name");
		pOption.szReserved = config.getProperty(szPrefix + "group", "");
		// Protocol and port must be decimal integers when present; any other text makes
		// Integer.valueOf throw NumberFormatException out of the scan.
		pOption.nProtocal = Integer.valueOf(config.getProperty(szPrefix + "protocol", "0"));
		pOption.szAddress = config.getProperty(szPrefix + "address", "");
		pOption.nPort = Integer.valueOf(config.getProperty(szPrefix + "port", "0"));
		pOption.szSendQName = config.getProperty(szPrefix + "sendq", "");
		pOption.szReceiveQName = config.getProperty(szPrefix + "receiveq", "");
		return 0;
	};

	/**
	 * Reads the settings file; null when there is none.
	 */
	public static Properties LoadKCBPConfigFile()
	{
		// Looked up through this class's loader, so the file must be on the class path.
		// Try-with-resources closes the stream, and a read error returns null just as a missing
		// file does.
		try (InputStream in = CKCBPECI.class.getClassLoader().getResourceAsStream(KCBP_CONFIG_FILE)) {
			if (in == null)
				return null;
			Properties config = new Properties();
			config.load(in);
			return config;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Counts filled slots whose group field equals the name and returns that count if it is
	 * non-zero. Only when no group matches does it count slots whose server name matches, and a
	 * null name counts nothing. SelectConnection uses the same group-first order, so the count
	 * equals the number of slots Connect can rotate through.
	 */
	int CountServerDefinitionInMemory(String szServerName)
	{
		int nCount = 0;
		for (int i=0; i<16; i++)
		{
			tagKCBPConnectOption connection = m_stConnectionInfo.stKCBPConnection[i];

			if (connection != null)
			{
				String reserved= connection.szReserved;

				if (szServerName != null && reserved != null &&
					reserved.compareTo(szServerName)==0)
				{
					nCount++;
				}
			}
		}
		
		if (nCount != 0)
			return nCount;

		nCount = 0;
		for (int i=0; i<16; i++)
		{
			tagKCBPConnectOption connection = m_stConnectionInfo.stKCBPConnection[i];

			if (connection != null)
			{
				String serverName= connection.szServerName;

				if (szServerName != null && serverName != null && 
					serverName.compareTo(szServerName)==0)
				{
					nCount++;
				}
			}
		}

		return nCount;
	};

	/**
	 * Uses the definitions already in memory when any match; otherwise reads the settings file and
	 * counts again. A file read that finds nothing leaves the count at 0, which makes Connect
	 * return -1.
	 */
	int CountServerDefinition(String szServerName)
	{
		int nCount = CountServerDefinitionInMemory(szServerName);
		if (nCount != 0)
			return nCount;

		if (ReadKCBPConfigFile(szServerName) != 0)
			nCount = CountServerDefinitionInMemory(szServerName);
		
		return nCount;
	};

	int CountServerDefinition()
	{
		return 0;
	};

	/**
	 * Makes the next matching definition after the current one the current connection and
	 * returns its index, or -1 when none matches. Group names match first, as in
	 * CountServerDefinitionInMemory.
	 */
	int SelectConnection(String szServerName)
	{
		int nIndex = SelectConnectionByGroupName(szServerName);
		if (nIndex < 0)
			nIndex = SelectConnectionByServerName(szServerName);
		if (nIndex >= 0)
			m_stConnectionInfo.nCurrentConnection = nIndex;
		return nIndex;
	};

	/**
	 * Scans the 16 slots starting after the current one and wrapping round, so the current slot is
	 * tried last. Example: with current slot 3 and matches in slots 0 and 3, it returns 0; the
	 * next call, starting after 0, returns 3, so repeated calls rotate through all matches.
	 */
	int SelectConnectionByGroupName(String szServerName)
	{
		for (int i=1; i<=16; i++)
		{
			int nIndex = (m_stConnectionInfo.nCurrentConnection + i) % 16;
			tagKCBPConnectOption connection = m_stConnectionInfo.stKCBPConnection[nIndex];
			if (connection != null && szServerName != null && szServerName.equals(connection.szReserved))
				return nIndex;
		}
		return -1;
	};

	/**
	 * Same rotation as SelectConnectionByGroupName, compared against the server name field
	 * instead.
	 */
	int SelectConnectionByServerName(String szServerName)
	{
		for (int i=1; i<=16; i++)
		{
			int nIndex = (m_stConnectionInfo.nCurrentConnection + i) % 16;
			tagKCBPConnectOption connection = m_stConnectionInfo.stKCBPConnection[nIndex];
			if (connection != null && szServerName != null && szServerName.equals(connection.szServerName))
				return nIndex;
		}
		return -1;
	};

	/**
	 * Opens the connection for slot nIndex and returns 0, the failing call's reason code, or 9999
	 * when a failure carries reason 0. Any earlier connection is closed first. The steps run in
	 * order: connect for sending, reuse that connection or connect again for receiving, open the
	 * send queue, then open the receive queue. Each handle is stored only after its step succeeds,
	 * and a queue failure disconnects both connections before returning.
	 */
	int BuildConnection(int nIndex, String ServerName, String UserName, String Password)
	{
		final KCXPPint CompCode=new KCXPPint();
		final KCXPPint Reason=new KCXPPint();
		KCXPPint Reason1=new KCXPPint();
		int Options=0;
		KCXPAPI kcxpapi_send=null;
		KCXPAPI kcxpapi_receive=null;		
		KCXPOD od = new KCXPOD();
		tagKCBPConnectOption pKCBPConnectionOption = m_stConnectionInfo.stKCBPConnection[nIndex];		
		
		DisConnect();

		if (m_stConnectionInfo.nCurrentProtocal == 24)
		{
			 return XA_Init (nIndex);
		}	

		/* step1 create the connection */
		m_stConnectionInfo.hReceiveConn = null;
		m_stConnectionInfo.hReceiveObj = null;
		m_stConnectionInfo.hSendConn = null;
		m_stConnectionInfo.hSendObj = null;
		// Compares String references, not contents: the stored user name and plain password are
		// replaced only when UserName is a different object from the stored one. The plain
		// password kept here is what the reconnect paths pass back to Connect.
		if (UserName != m_stConnectionInfo.szUserName)
		{
			m_stConnectionInfo.szUserName = UserName;
			m_stConnectionInfo.szPlainPassword = Password;
		}
		
		// Ciphers the user name and password into a zeroed 33-byte buffer and stores the string
		// form. KCBPCall puts it into the password field of every request header, where copyStr
		// cuts it to 12 bytes.
		byte[] szCipherPassword=new byte[33];
		Misc.memset(szCipherPassword,0,szCipherPassword.length);
		Cryption.EncryptPassword(UserName.getBytes(),Password.getBytes(),szCipherPassword,szCipherPassword.length);
		m_stConnectionInfo.szCipherPassword=Misc.byte2str_cstyle(szCipherPassword);
		

		kcxpapi_send = new KCXPAPI();
		// The queue manager login uses the plain password; only the packet header carries the
		// cipher.
		kcxpapi_send.Connx(pKCBPConnectionOption.szAddress, pKCBPConnectionOption.nPort,  m_stConnectionInfo.szUserName,
				Password,CompCode, Reason);
		// Throughout this class a completion code of 2 counts as failure, and any other value
		// continues.
		if (CompCode.x==2)	
		{
			if (Reason.x!=0) 
				return Reason.x;
			else return 9999;
		} 

		m_stConnectionInfo.hSendConn = kcxpapi_send;

		// With nConnectHandle 1, the default, one connection serves both queues, and DisConnect
		// then closes it only once.
		if (m_stConnectionInfo.nConnectHandle == 1)
		{
			m_stConnectionInfo.hReceiveConn = m_stConnectionInfo.hSendConn;
			kcxpapi_receive = kcxpapi_send;
		}
		else
		{
			kcxpapi_receive = new KCXPAPI();
			kcxpapi_receive.Connx(pKCBPConnectionOption.szAddress, pKCBPConnectionOption.nPort, m_stConnectionInfo.szUserName,
				Password, CompCode, Reason);
			if (CompCode.x==2)	
			{
				int disconnOptions=0;
				kcxpapi_send.Disconn(disconnOptions, CompCode, Reason1);
				if (Reason.x!=0) {	
					return Reason.x;
					}
				else return 9999;
			} 
			
			m_stConnectionInfo.hReceiveConn = kcxpapi_receive;
		}

		/* step2 open the send and receive queues */
		od = new KCXPOD();
		// The descriptor is reused for the receive queue below with only its name changed, so both
		// queues open with the same object type and options.
		od.iObjectType=1;
		od.strObjectName=pKCBPConnectionOption.szSendQName;
		Options=135;
		KCXPPint Hsendobj=new KCXPPint();
		kcxpapi_send.Open(od,Options,Hsendobj,CompCode, Reason);
		if (CompCode.x==2)	
		{	
		int disconnOptions=0;
		kcxpapi_send.Disconn(disconnOptions, CompCode, Reason1);
		kcxpapi_receive.Disconn(disconnOptions, CompCode, Reason1);
		if (Reason.x!=0)	return Reason.x;
		else return 9999;
		}
		// Stores the KCXPPint holder itself; SendRequest and ReceiveAnswer read its x field on
		// every put and get.
		m_stConnectionInfo.hSendObj = Hsendobj;
		od.iObjectType=1;
		od.strObjectName=pKCBPConnectionOption.szReceiveQName;
		Options=135;
	    KCXPPint Hreceivedobj=new KCXPPint();
		kcxpapi_receive.Open(od,Options,Hreceivedobj,CompCode, Reason);
		if (CompCode.x==2)	
		{	
		int disconnOptions=0;
		kcxpapi_send.Disconn(disconnOptions, CompCode, Reason1);
		kcxpapi_receive.Disconn(disconnOptions, CompCode, Reason1);
		if (Reason.x!=0)	return Reason.x;
		else return 9999;
		}
		m_stConnectionInfo.hReceiveObj = Hreceivedobj;
		return 0;
	}
	
	/**
	 * Builds the first packet's header and a copy of the body from the call parameters, then hands
	 * them to SendRequest, which fills in the per-packet fields. nType 1 adds 8 to the extended
	 * package type. The send buffer must hold at least nSendBufferSize bytes; a null buffer sends
	 * an empty body. Example: a 100-byte body gives a total of 226 bytes, sent as one packet.
	 */
	int Call(tagKCBPCallPara pstKCBPCallPara, int nType)
	{
		KCBPPacketHeadCooked stKCBPPacketHeadCooked=new KCBPPacketHeadCooked();
		KCBPPacket pSendData = new KCBPPacket();
		int nSendBufferSize=0;
		int nValidLen=0;
		// Reset so that a later receive expects packet 0 first.
		m_nPacketIndex=0;
		
		if (pstKCBPCallPara.nSendBufferSize < 0)  pstKCBPCallPara.nSendBufferSize = 0;
		
		if (pstKCBPCallPara.pSendBuffer == null || pstKCBPCallPara.nSendBufferSize < 0)
			nValidLen = 0;
		else
			nValidLen = pstKCBPCallPara.nSendBufferSize;
		
		// The total counts the 126-byte header once; SendRequest uses it as the end offset, and
		// its own offset starts just past the header.
		nSendBufferSize = nValidLen + KCBPPacketHeadRaw_Size(pSendData.stKCBPPacketHeadRaw);

		stKCBPPacketHeadCooked.Version=pstKCBPCallPara.nVersion;
		stKCBPPacketHeadCooked.PackageType=pstKCBPCallPara.nReqType;
		stKCBPPacketHeadCooked.PackageTypeExtend=pstKCBPCallPara.nExtend;
		if (nType == 1)
			stKCBPPacketHeadCooked.PackageTypeExtend |= 8;
		stKCBPPacketHeadCooked.ConnectionID=pstKCBPCallPara.nConnectionId;
		stKCBPPacketHeadCooked.PacketIndex=0;
		stKCBPPacketHeadCooked.EOP=3;
		stKCBPPacketHeadCooked.OriginalNode=0;
		stKCBPPacketHeadCooked.SendNode=0;
		// Narrowed to short, so node numbers outside -32768..32767 wrap before they are written
		// into the five-digit field.
		stKCBPPacketHeadCooked.DestNode=(short)pstKCBPCallPara.nKCBPNode;
		stKCBPPacketHeadCooked.AdapterAddress=m_szAdapterAddress;
		stKCBPPacketHeadCooked.Username=pstKCBPCallPara.szUserName;	        
		stKCBPPacketHeadCooked.Password=pstKCBPCallPara.szPassword;	       
		stKCBPPacketHeadCooked.KCBPSerial=pstKCBPCallPara.szKCBPSerial;	       
		stKCBPPacketHeadCooked.ServiceName=pstKCBPCallPara.szProgramName;	      
		stKCBPPacketHeadCooked.PacketLength=nValidLen;	          
		stKCBPPacketHeadCooked.ReturnCode=0;	          
		stKCBPPacketHeadCooked.Reserved=pstKCBPCallPara.szReserved;		
		// 0x30 is ASCII '0', so the parity field starts as "000"; SendRequest overwrites it with
		// the real value for each packet.
		byte tmpParity=0x30;
		Misc.memset(stKCBPPacketHeadCooked.Parity,tmpParity,stKCBPPacketHeadCooked.Parity.length);
		
		PacketHeadCooked2Raw(pSendData.stKCBPPacketHeadRaw, stKCBPPacketHeadCooked);
		// The body is a copy of the caller's first nValidLen bytes, and SendRequest slices its
		// packets from this copy.
		pSendData.PacketBody =new byte[nValidLen];
		Misc.memset(pSendData.PacketBody, 0, nValidLen);
		if (pstKCBPCallPara.pSendBuffer != null)
			System.arraycopy(pstKCBPCallPara.pSendBuffer,0,pSendData.PacketBody,0,nValidLen);
		
		int nRet = SendRequest(nType, pstKCBPCallPara, pSendData, nSendBufferSize, stKCBPPacketHeadCooked, pstKCBPCallPara.nTimeout);
		
		return nRet;
	}
	
	/**
	 * Writes every cooked field into its fixed-width raw field. No field ever widens, so a number
	 * with more digits than the width keeps only its leading digits: 123456 into PacketLength's 5
	 * bytes gives "12345".
	 */
	void PacketHeadCooked2Raw(KCBPPacketHeadRaw stPackRaw, KCBPPacketHeadCooked stPackCooked)
	{
		int2str(stPackRaw.Version, stPackCooked.Version, stPackRaw.Version.length);
		formatXStr(stPackRaw.PackageType, stPackCooked.PackageType, stPackRaw.PackageType.length);
		formatXStr(stPackRaw.PackageTypeExtend, stPackCooked.PackageTypeExtend, stPackRaw.PackageTypeExtend.length);
		int2str(stPackRaw.ConnectionID, stPackCooked.ConnectionID, stPackRaw.ConnectionID.length);
		int2str(stPackRaw.PacketIndex, stPackCooked.PacketIndex, stPackRaw.PacketIndex.length);
		int2str(stPackRaw.EOP, stPackCooked.EOP, stPackRaw.EOP.length);
		int2str(stPackRaw.OriginalNode, stPackCooked.OriginalNode, stPackRaw.OriginalNode.length);
		int2str(stPackRaw.SendNode, stPackCooked.SendNode, stPackRaw.SendNode.length);
		int2str(stPackRaw.DestNode, stPackCooked.DestNode, stPackRaw.DestNode.length);
		copyStr(stPackRaw.AdapterAddress,stPackRaw.AdapterAddress.length,stPackCooked.AdapterAddress);
		copyStr(stPackRaw.Username,stPackRaw.Username.length,stPackCooked.Username);
		copyStr(stPackRaw.Password,stPackRaw.Password.length,stPackCooked.Password);
		copyStr(stPackRaw.KCBPSerial,stPackRaw.KCBPSerial.length,stPackCooked.KCBPSerial);
		copyStr(stPackRaw.ServiceName,stPackRaw.ServiceName.length,stPackCooked.ServiceName);
		int2str(stPackRaw.PacketLength, stPackCooked.PacketLength, stPackRaw.PacketLength.length);
		int2str(stPackRaw.ReturnCode, stPackCooked.ReturnCode, stPackRaw.ReturnCode.length);
		copyStr(stPackRaw.Reserved,stPackRaw.Reserved.length,stPackCooked.Reserved);
		System.arraycopy(stPackCooked.Parity,0,stPackRaw.Parity,0,stPackRaw.Parity.length);
	}
	
	/**
	 * Reverses PacketHeadCooked2Raw. Each numeric field is parsed as decimal text, so any field
	 * that is not digits throws NumberFormatException to the caller.
	 */
	void PacketHeadRaw2Cooked(KCBPPacketHeadCooked stPackCooked, KCBPPacketHeadRaw stPackRaw)
	{
		stPackCooked.Version=Integer.valueOf(new String(stPackRaw.Version)).intValue();
		stPackCooked.PackageType=Integer.valueOf(new String(stPackRaw.PackageType)).intValue();
		stPackCooked.PackageTypeExtend=Integer.valueOf(new String(stPackRaw.PackageTypeExtend)).intValue();
		stPackCooked.ConnectionID=Integer.valueOf(new String(stPackRaw.ConnectionID)).intValue();
		stPackCooked.PacketIndex=Integer.valueOf(new String(stPackRaw.PacketIndex)).intValue();
		stPackCooked.EOP=Integer.valueOf(new String(stPackRaw.EOP)).intValue();
		stPackCooked.OriginalNode=Integer.valueOf(new String(stPackRaw.OriginalNode)).intValue();
		stPackCooked.SendNode=Integer.valueOf(new String(stPackRaw.SendNode)).intValue();
		stPackCooked.DestNode=Integer.valueOf(new String(stPackRaw.DestNode)).intValue();
		stPackCooked.AdapterAddress=Misc.byte2str_cstyle(stPackRaw.AdapterAddress);		
		stPackCooked.Username=Misc.byte2str_cstyle(stPackRaw.Username);		
		stPackCooked.Password=Misc.byte2str_cstyle(stPackRaw.Password);		
		stPackCooked.KCBPSerial=Misc.byte2str_cstyle(stPackRaw.KCBPSerial);		
		stPackCooked.ServiceName=Misc.byte2str_cstyle(stPackRaw.ServiceName);	
		stPackCooked.PacketLength=Integer.valueOf(new String(stPackRaw.PacketLength)).intValue();
		stPackCooked.ReturnCode=Integer.valueOf(new String(stPackRaw.ReturnCode)).intValue();
		stPackCooked.Reserved=Misc.byte2str_cstyle(stPackRaw.Reserved);			
		System.arraycopy(stPackRaw.Parity,0,stPackCooked.Parity,0,stPackRaw.Parity.length);
	}
	
	/**
	 * Serializes the header in wire order starting at offset 0 and returns the number of bytes
	 * written, 126; the destination needs at least that much room.
	 */
	int PacketHeadRaw2Buffer(KCBPPacketHeadRaw stPackRaw, byte[] packetbuffer){
		int curpos=0;
		System.arraycopy(stPackRaw.Version, 0, packetbuffer, curpos,stPackRaw.Version.length);
		curpos+=stPackRaw.Version.length;
		System.arraycopy(stPackRaw.PackageType, 0, packetbuffer, curpos,stPackRaw.PackageType.length);
		curpos+=stPackRaw.PackageType.length;
		System.arraycopy(stPackRaw.PackageTypeExtend, 0, packetbuffer, curpos,stPackRaw.PackageTypeExtend.length);
		curpos+=stPackRaw.PackageTypeExtend.length;
		System.arraycopy(stPackRaw.ConnectionID, 0, packetbuffer, curpos,stPackRaw.ConnectionID.length);
		curpos+=stPackRaw.ConnectionID.length;
		System.arraycopy(stPackRaw.PacketIndex, 0, packetbuffer, curpos,stPackRaw.PacketIndex.length);
		curpos+=stPackRaw.PacketIndex.length;
		System.arraycopy(stPackRaw.EOP, 0, packetbuffer, curpos,stPackRaw.EOP.length);
		curpos+=stPackRaw.EOP.length;
		System.arraycopy(stPackRaw.OriginalNode, 0, packetbuffer, curpos,stPackRaw.OriginalNode.length);
		curpos+=stPackRaw.OriginalNode.length;
		System.arraycopy(stPackRaw.SendNode, 0, packetbuffer, curpos,stPackRaw.SendNode.length);
		curpos+=stPackRaw.SendNode.length;
		System.arraycopy(stPackRaw.DestNode, 0, packetbuffer, curpos,stPackRaw.DestNode.length);
		curpos+=stPackRaw.DestNode.length;
		System.arraycopy(stPackRaw.AdapterAddress, 0, packetbuffer, curpos,stPackRaw.AdapterAddress.length);
		curpos+=stPackRaw.AdapterAddress.length;
		System.arraycopy(stPackRaw.Username, 0, packetbuffer, curpos,stPackRaw.Username.length);
		curpos+=stPackRaw.Username.length;
		System.arraycopy(stPackRaw.Password, 0, packetbuffer, curpos,stPackRaw.Password.length);
		curpos+=stPackRaw.Password.length;
		System.arraycopy(stPackRaw.KCBPSerial, 0, packetbuffer, curpos,stPackRaw.KCBPSerial.length);
		curpos+=stPackRaw.KCBPSerial.length;
		System.arraycopy(stPackRaw.ServiceName, 0, packetbuffer, curpos,stPackRaw.ServiceName.length);
		curpos+=stPackRaw.ServiceName.length;
		System.arraycopy(stPackRaw.PacketLength, 0, packetbuffer, curpos,stPackRaw.PacketLength.length);
		curpos+=stPackRaw.PacketLength.length;
		System.arraycopy(stPackRaw.ReturnCode, 0, packetbuffer, curpos,stPackRaw.ReturnCode.length);
		curpos+=stPackRaw.ReturnCode.length;
		System.arraycopy(stPackRaw.Reserved, 0, packetbuffer, curpos,stPackRaw.Reserved.length);
		curpos+=stPackRaw.Reserved.length;
		System.arraycopy(stPackRaw.Parity, 0, packetbuffer, curpos,stPackRaw.Parity.length);
		curpos+=stPackRaw.Parity.length;
		return curpos;
	}
	
	/**
	 * Reads the 126-byte header from the start of packetbuffer, copies the remaining buffsize-126
	 * bytes as the body, and returns 126. buffsize must be at least 126, which ReceiveAnswer
	 * checks before calling.
	 */
	int Buffer2Packet(byte[] packetbuffer, KCBPPacket Packet, int buffsize){
		KCBPPacketHeadRaw stPackRaw=Packet.stKCBPPacketHeadRaw;
		int curpos=0;
		System.arraycopy(packetbuffer,curpos,stPackRaw.Version,0,stPackRaw.Version.length);
		curpos+=stPackRaw.Version.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.PackageType,0,stPackRaw.PackageType.length);
		curpos+=stPackRaw.PackageType.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.PackageTypeExtend,0,stPackRaw.PackageTypeExtend.length);
		curpos+=stPackRaw.PackageTypeExtend.length;		
		System.arraycopy(packetbuffer,curpos,stPackRaw.ConnectionID,0,stPackRaw.ConnectionID.length);
		curpos+=stPackRaw.ConnectionID.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.PacketIndex,0,stPackRaw.PacketIndex.length);
		curpos+=stPackRaw.PacketIndex.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.EOP,0,stPackRaw.EOP.length);
		curpos+=stPackRaw.EOP.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.OriginalNode,0,stPackRaw.OriginalNode.length);
		curpos+=stPackRaw.OriginalNode.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.SendNode,0,stPackRaw.SendNode.length);
		curpos+=stPackRaw.SendNode.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.DestNode,0,stPackRaw.DestNode.length);
		curpos+=stPackRaw.DestNode.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.AdapterAddress,0,stPackRaw.AdapterAddress.length);
		curpos+=stPackRaw.AdapterAddress.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.Username,0,stPackRaw.Username.length);
		curpos+=stPackRaw.Username.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.Password,0,stPackRaw.Password.length);
		curpos+=stPackRaw.Password.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.KCBPSerial,0,stPackRaw.KCBPSerial.length);
		curpos+=stPackRaw.KCBPSerial.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.ServiceName,0,stPackRaw.ServiceName.length);
		curpos+=stPackRaw.ServiceName.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.PacketLength,0,stPackRaw.PacketLength.length);
		curpos+=stPackRaw.PacketLength.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.ReturnCode,0,stPackRaw.ReturnCode.length);
		curpos+=stPackRaw.ReturnCode.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.Reserved,0,stPackRaw.Reserved.length);
		curpos+=stPackRaw.Reserved.length;
		System.arraycopy(packetbuffer,curpos,stPackRaw.Parity,0,stPackRaw.Parity.length);
		curpos+=stPackRaw.Parity.length;
		
		// Reuses the existing body array when it is big enough, so its length may exceed the bytes
		// copied in; otherwise it allocates exactly the size needed.
		if(Packet.PacketBody==null || Packet.PacketBody.length < buffsize-curpos)Packet.PacketBody=new byte[buffsize-curpos];
		System.arraycopy(packetbuffer,curpos,Packet.PacketBody,0,buffsize-curpos);		
		return curpos;
	}
	
	/**
	 * Fills all iDestSize bytes with spaces, then copies the string's bytes over the front, cut at
	 * iDestSize, so "AB" into 8 bytes gives "AB" followed by six spaces. strSrc must be non-null.
	 */
	void copyStr(byte[] szDest,int iDestSize, String strSrc){
		int minsize=strSrc.length()<iDestSize?strSrc.length():iDestSize;
		for (int i=0;i<iDestSize;i++)
			szDest[i]=' ';
		System.arraycopy(strSrc.getBytes(),0,szDest,0,minsize);
	}
	
	/**
	 * Writes the value as lowercase hex, left-aligned and padded on the right with '0'. In the
	 * one-byte type fields, a value from 0 to 15 becomes a single digit (8 gives "8"), while 16 or
	 * more keeps only its leading hex digit.
	 */
	void formatXStr(byte[] szDest, int isrc, int iDestSize){
	    String hexstr=Integer.toHexString(isrc);
	    byte[] srcbytes=hexstr.getBytes();
		for (int i=0;i<szDest.length;i++)
			szDest[i]='0';
	    int minsize=srcbytes.length<iDestSize?srcbytes.length:iDestSize;
	    System.arraycopy(srcbytes,0,szDest,0,minsize);
	}
	
	/**
	 * Writes iSrc as decimal. When it is shorter than the field, it is right-aligned with leading
	 * '0's, so 42 into 5 bytes gives "00042"; when it is as long or longer, the leading iDestSize
	 * characters are copied unchanged.
	 */
	void int2str(byte[] szDest, int iSrc, int iDestSize){
		String strSrc=String.valueOf(iSrc);
	    byte[] srcbytes=strSrc.getBytes();
	    if(srcbytes.length < iDestSize){ 
		for (int i=0;i<szDest.length;i++)
			szDest[i]='0';	    	
		for(int i=0;i<srcbytes.length;i++)
			szDest[szDest.length-i-1]=srcbytes[srcbytes.length-i-1];	    	
	    }else System.arraycopy(srcbytes,0,szDest,0,iDestSize);
	}
	
	
	/**
	 * Fills the first size bytes with init and returns 0; size must not exceed the array length.
	 */
	int memset(byte[] values, byte init, int size){
		for (int i=0;i<size;i++)
			values[i]=init;
		return 0;
	}
	
	/**
	 * Sums the widths of all header fields, which is 126 for a KCBPPacketHeadRaw built by its
	 * constructor.
	 */
	int KCBPPacketHeadRaw_Size(KCBPPacketHeadRaw calObj){
		int size=0;
		size=calObj.Version.length+calObj.PackageType.length+calObj.PackageTypeExtend.length+calObj.ConnectionID.length +
			calObj.PacketIndex.length+calObj.EOP.length+calObj.OriginalNode.length + calObj.SendNode.length +  
			calObj.DestNode.length + calObj.AdapterAddress.length + calObj.Username.length + calObj.Password.length +  
			calObj.KCBPSerial.length + calObj.ServiceName.length + calObj.PacketLength.length + calObj.ReturnCode.length 
			 + calObj.Reserved.length + calObj.Parity.length;
		return size;
	}
	
	/*
	 * 
	 * 	获取异步返回的函数
	 */
	int KCBPGetSpecficReply(tagKCBPCallPara pstKCBPCallPara, int nType)
	{
		// Gets the reply for the message id in pstKCBPCallPara and copies the combined header's
		// fields back into it. On a successful receive it returns the reply's own return code, so
		// a non-zero result can come from the server as well as from the queue calls.
		KCBPPacketHeadCooked stKCBPPacketHeadCooked=new KCBPPacketHeadCooked();
		KCXPPint nReceiveBufferSize=new KCXPPint();
		
		int nEndFlag;
		// With grouping on, a packet with EOP bit 2 or bit 1 ends the receive; with grouping off,
		// only bit 1 does.
		if (m_stConnectionInfo.nReceivePacketByGroup != 0)
		{
			nEndFlag = 3;
		}
		else
			nEndFlag = 1;

		int nRet = ReceiveAnswer(nType, pstKCBPCallPara.szMsgId, m_pReceiveBuffer, nReceiveBufferSize, pstKCBPCallPara.nTimeout, nEndFlag);
		if (nRet != 0)
			return nRet;
		//Returned parameter
		PacketHeadRaw2Cooked(stKCBPPacketHeadCooked, m_pReceiveBuffer.stKCBPPacketHeadRaw);
		// These values come from the last packet received, except the length, which ReceiveAnswer
		// replaced with the joined total.
		pstKCBPCallPara.nKCBPNode = stKCBPPacketHeadCooked.DestNode;
		pstKCBPCallPara.szKCBPSerial = stKCBPPacketHeadCooked.KCBPSerial.trim();
		pstKCBPCallPara.nConnectionId = stKCBPPacketHeadCooked.ConnectionID;
		pstKCBPCallPara.nReturnCode = stKCBPPacketHeadCooked.ReturnCode;
		pstKCBPCallPara.nReserved = stKCBPPacketHeadCooked.EOP;
		pstKCBPCallPara.szReserved = stKCBPPacketHeadCooked.Reserved;
		pstKCBPCallPara.szProgramName = stKCBPPacketHeadCooked.ServiceName;

		//Save parameters
		pstKCBPCallPara.pReceiveBuffer = m_pReceiveBuffer.PacketBody;
		// The pReceiveBuffer handed back is the internal reassembly array itself, not a copy. A
		// later receive on this instance writes over it while it is still 32672 bytes, so the
		// caller must read or copy the reply first. nReceiveBufferSize gives the valid length,
		// which can be less than the array's length.
		pstKCBPCallPara.nReceiveBufferSize = nReceiveBufferSize.x;

		return pstKCBPCallPara.nReturnCode;
	}
	
	/**
	 * Uses the MIME encoder of java.util.Base64, which breaks long output into lines.
	 */
	public static String encode_base64(byte[] bstr){
		// Output lines hold at most 76 characters and are joined by CRLF, so an input of 57 bytes
		// or fewer encodes to a single line.
		return Base64.getMimeEncoder().encodeToString(bstr);
	}
	/*
	* 
	* 	发送一个请求数据包。在被调用前，包头中除PacketIndex、EOP、PacketLength、Parity外其他数据必须准备好。
	* 
	*/
	int SendRequest(int nType,
		tagKCBPCallPara pstKCBPCallPara,
		KCBPPacket stKCBPPacket, 
		int BuffLen,
		KCBPPacketHeadCooked stKCBPPacketHeadCooked, 
		int nTimeout)
	{
		// Puts the request as one or more messages, each being this packet's header (with its
		// index, EOP, length and parity) followed by the next slice of the body. The loop runs
		// until the offset, which starts at the header size, reaches BuffLen. Example: a
		// 10000-byte body (BuffLen 10126) goes as three packets of 3958, 3958 and 2084 bytes with
		// indexes 0, 1 and 2, and only the last has EOP bit 1. Returns 0, or the failing put's
		// reason, or 9999 when that reason is 0.
		KCXPPint CompCode = new KCXPPint();
		KCXPPint Reason   = new KCXPPint();
		KCXPPMO  PutMsgOpts  = new KCXPPMO();
		KCXPMD   MsgDesc     = new KCXPMD();		 
		int nOffset = KCBPPacketHeadRaw_Size(stKCBPPacket.stKCBPPacketHeadRaw);
		int headraw_size=nOffset;
			short nPacketIndex = 0;
		int nLen = BuffLen;
		// Body bytes per packet: 4084 minus the 126-byte header, which is 3958.
		int nMsgBodySize = KCBP_SEND_BUF_SIZE - nOffset;

		MsgDesc.strCorrelId = "";
		while (true)
		{
			PutMsgOpts.Timeout = nTimeout;

			if (nPacketIndex == 0)
			{
				// With nConfirm 0 the client makes the message id itself. Otherwise it reuses a
				// caller-supplied id, or, when there is none, puts with option 64 without setting
				// an id. In every case the descriptor's id after the first put is stored in
				// szMsgId and set on every later packet.
				if (m_stConnectionInfo.nConfirm == 0)
				{
					PutMsgOpts.Options = 0;
					// Packs three ints (the process id, the low 32 bits of the current time in
					// milliseconds, and the serial) into 12 bytes, which CBase64.Encode turns into
					// EncodedStr; only its first 16 characters are used. With the adapter address
					// padded to 8, the id is 24 characters long.
					int[] BinMsgId = new int[3];
					int nEncodedLen = 23;
					byte[] EncodedStr = new byte[23];
					long tNow = System.currentTimeMillis();
					BinMsgId[0] = m_nKey;
					BinMsgId[1] = (int) tNow;
					BinMsgId[2] = ++m_nSerial;
					byte[] BinMsgs=Misc.intToByteArray(BinMsgId);
					CBase64.Encode(BinMsgs, 12, EncodedStr, nEncodedLen); 
			        EncodedStr[16]=0;
			        pstKCBPCallPara.szMsgId=String.format("%8s%16s", m_szAdapterAddressBase64, new String(EncodedStr, 0, 16));
					MsgDesc.strMsgId = pstKCBPCallPara.szMsgId;
				}
				else if (pstKCBPCallPara.szMsgId != null && !pstKCBPCallPara.szMsgId.isEmpty())
				{
					PutMsgOpts.Options = 0;
					MsgDesc.strMsgId = pstKCBPCallPara.szMsgId;
				}
				else
				{
					PutMsgOpts.Options = 64;
				}
				stKCBPPacketHeadCooked.EOP = 0;
			}
			else
			{
				// Later packets carry the id kept from the first put.
				PutMsgOpts.Options = 0;
				MsgDesc.strMsgId = pstKCBPCallPara.szMsgId;
			}

			// The correlation id is the packet index in decimal, "0" for the first packet.
			MsgDesc.strCorrelId = String.format("%d", nPacketIndex);
			// Bit 1 of nGroupIdMode covers send-only calls (nType 1) and bit 2 covers
			// send-and-wait calls (nType 0); with the default mode 1, only send-only calls carry
			// the group id. Once set, it stays on the descriptor for the later packets.
			if((nType == 1 && (m_stConnectionInfo.nGroupIdMode & 1) != 0) ||
			  (nType == 0 && (m_stConnectionInfo.nGroupIdMode &2) != 0))
					MsgDesc.strGroupId = m_szGroupId;

			MsgDesc.cbMsgType = 1;
			MsgDesc.iPriority = 5;
			// The message lifetime is the timeout times 1000; the same timeout is also used as the
			// put timeout.
			MsgDesc.iLifeTime = nTimeout * 1000;
			MsgDesc.cbPersistence = 0;
			MsgDesc.cbEncryptMode = (byte) m_stConnectionInfo.nCryptMode;
			MsgDesc.cbCompMode = (byte) m_stConnectionInfo.nCompressMode;
			// Replies are directed to the receive queue of the currently selected definition.
			MsgDesc.strReplyToQ = m_stConnectionInfo.stKCBPConnection[m_stConnectionInfo.nCurrentConnection].szReceiveQName;

			// PacketIndex takes the value before the increment. EOP is set to 2 when the index
			// just sent is 7, 15 and so on, to 0 otherwise, and bit 1 is added on the final
			// packet. A single-packet request is therefore sent with EOP 1.
			stKCBPPacketHeadCooked.PacketIndex = (nPacketIndex++);
			if ((nPacketIndex % KCBP_PACKETS_PER_GROUP) == 0)
				stKCBPPacketHeadCooked.EOP = 2;
			else
				stKCBPPacketHeadCooked.EOP = 0;
			int nPacketLen;
			// If more remains than fits, a full 3958-byte slice goes out with bit 1 clear;
			// otherwise the rest goes out marked as the last packet.
			if (nLen - nOffset > nMsgBodySize)
			{
				nPacketLen = nMsgBodySize;
				stKCBPPacketHeadCooked.EOP |= 0;
			}
			else
			{
				nPacketLen = nLen - nOffset;
				stKCBPPacketHeadCooked.EOP |= 1;
			}

			stKCBPPacketHeadCooked.PacketLength = nPacketLen;
			
			PacketHeadCooked2Raw(stKCBPPacket.stKCBPPacketHeadRaw, stKCBPPacketHeadCooked);
			
			// A fresh buffer per packet, holding exactly the header plus this slice.
			byte[] pSendBuffer=new byte[headraw_size+nPacketLen];
			memset(pSendBuffer,(byte) 0,headraw_size+nPacketLen);
			
			// Must run after PacketHeadCooked2Raw, because the parity reads PacketLength from the
			// raw header. It covers this packet's own part of the body.
			KCBPPacket stSentPacket = new KCBPPacket();
			stSentPacket.stKCBPPacketHeadRaw = stKCBPPacket.stKCBPPacketHeadRaw;
			// The body index is nOffset minus the header size, because nOffset counts from the
			// start of a buffer that includes the header.
			stSentPacket.PacketBody = Arrays.copyOfRange(stKCBPPacket.PacketBody, nOffset-headraw_size, nOffset-headraw_size+nPacketLen);
			SetParity(stSentPacket);
			PacketHeadRaw2Buffer(stKCBPPacket.stKCBPPacketHeadRaw, pSendBuffer);
			System.arraycopy(stKCBPPacket.PacketBody,nOffset-headraw_size,pSendBuffer,headraw_size,nPacketLen);
			MsgDesc.iDataLength = headraw_size + nPacketLen;
			// every packet is put, whatever the confirm option
			KCXPAPI kcxpapi = (KCXPAPI)m_stConnectionInfo.hSendConn;
			KCXPPint hSendObj =(KCXPPint)m_stConnectionInfo.hSendObj;
			kcxpapi.Put(hSendObj.x, MsgDesc, PutMsgOpts, MsgDesc.iDataLength, pSendBuffer, CompCode, Reason);

			// A put failure returns at once, so no later packets of this request are sent.
			if (CompCode.x == 2)
			{
				// For these three reasons the connections are closed and opened again before
				// returning, so the next call finds fresh handles if Connect succeeds; the failed
				// request itself is not sent again.
				if (Reason.x == 2054 ||
					Reason.x == 2003 ||
					Reason.x == 2004)
				{
					DisConnect();
					Connect(m_stConnectionInfo.szServerName, m_stConnectionInfo.szUserName,
						m_stConnectionInfo.szPlainPassword);
				}
				if (Reason.x!=0)
					return Reason.x;
				else return 9999;

			}

			nOffset+=nPacketLen;	
			// Saved after every successful put; after the first one it holds the id that every
			// later packet and the reply lookup use.
			pstKCBPCallPara.szMsgId = MsgDesc.strMsgId;	
		
			// An empty body still sends one packet, because the check comes after the put.
			if (nOffset >= nLen)
				break;
		}

		return 0;
	}

	/**
	 * Returns 0 when the three-digit parity field equals the value computed for this packet, and 1
	 * otherwise; a field that is not a number throws NumberFormatException.
	 */
	int VerifyParity(KCBPPacket stKCBPPacket)
	{
		int nParity;
		int nParity1;

		nParity = CalculateParity(stKCBPPacket);
		String ParityStr=new String(stKCBPPacket.stKCBPPacketHeadRaw.Parity);
		nParity1= Integer.valueOf(ParityStr);
		if ((nParity == nParity1))
			return 0;
		else
			return 1;
	}

	/**
	 * Writes the computed parity as three zero-padded digits, so 7 becomes "007".
	 */
	void SetParity(KCBPPacket stKCBPPacket)
	{
		int nParity = CalculateParity(stKCBPPacket);
		int2str(stKCBPPacket.stKCBPPacketHeadRaw.Parity, nParity, stKCBPPacket.stKCBPPacketHeadRaw.Parity.length);
	}

	/**
	 * Adds the first PacketLength body bytes, as signed Java bytes, and every header field except
	 * PacketIndex and Parity, then takes the remainder by 255; a sum of 600 gives 90. PacketLength
	 * is read from the raw header, so the raw header must already be filled in. Because
	 * PacketIndex is left out, packets that differ only in index get the same parity.
	 */
	int CalculateParity(KCBPPacket stKCBPPacket)
	{
		int nParity = 0;

		String PacketLengthStr=new String(stKCBPPacket.stKCBPPacketHeadRaw.PacketLength);
		int PacketLength = Integer.valueOf(PacketLengthStr);
		int i=0;
		for ( i = 0; i < PacketLength; i++)
			nParity += stKCBPPacket.PacketBody[i];

		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.Version.length; i++)
			nParity +=stKCBPPacket.stKCBPPacketHeadRaw.Version[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.PackageType.length; i++)
			nParity +=stKCBPPacket.stKCBPPacketHeadRaw.PackageType[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.PackageTypeExtend.length; i++)
			nParity +=stKCBPPacket.stKCBPPacketHeadRaw.PackageTypeExtend[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.ConnectionID.length; i++)
			nParity += stKCBPPacket.stKCBPPacketHeadRaw.ConnectionID[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.EOP.length; i++)
			nParity += stKCBPPacket.stKCBPPacketHeadRaw.EOP[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.OriginalNode.length; i++)
			nParity += stKCBPPacket.stKCBPPacketHeadRaw.OriginalNode[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.SendNode.length; i++)
			nParity += stKCBPPacket.stKCBPPacketHeadRaw.SendNode[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.DestNode.length; i++)
			nParity += stKCBPPacket.stKCBPPacketHeadRaw.DestNode[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.AdapterAddress.length; i++)
			nParity += stKCBPPacket.stKCBPPacketHeadRaw.AdapterAddress[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.Username.length; i++)
			nParity += stKCBPPacket.stKCBPPacketHeadRaw.Username[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.Password.length; i++)
			nParity += stKCBPPacket.stKCBPPacketHeadRaw.Password[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.KCBPSerial.length; i++)
			nParity += stKCBPPacket.stKCBPPacketHeadRaw.KCBPSerial[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.ServiceName.length; i++)
			nParity += stKCBPPacket.stKCBPPacketHeadRaw.ServiceName[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.PacketLength.length; i++)
			nParity += stKCBPPacket.stKCBPPacketHeadRaw.PacketLength[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.ReturnCode.length; i++)
			nParity += stKCBPPacket.stKCBPPacketHeadRaw.ReturnCode[i];
		for (i = 0; i < stKCBPPacket.stKCBPPacketHeadRaw.Reserved.length; i++)
			nParity += stKCBPPacket.stKCBPPacketHeadRaw.Reserved[i];
		nParity %= 255;
		return nParity;
	}

	int ReceiveAnswer(int nType, String szMsgId, KCBPPacket pBuffer, KCXPPint nLen, int nTimeout, int nEndFlag)
	{
		// Gets reply packets one at a time and appends their bodies to m_pReceiveBuffer until a
		// packet's EOP shares a bit with nEndFlag. It then writes the joined length into the
		// buffer's header and into nLen and returns 0. On error it returns the queue reason (9999
		// for reason 0), 9999 for a bad length, 101 for a parity mismatch, 102 for an out-of-order
		// index, or 2054 for a reply with another message id. szMsgId must be non-null and
		// non-empty.
		KCBPPacket pstKCBPPacket=new KCBPPacket(); 
		int nOffset = 0;
		KCBPPacketHeadCooked stKCBPPacketHeadCooked=new KCBPPacketHeadCooked();
		KCXPPint DataLen=new KCXPPint();		
		KCXPPint CompCode = new KCXPPint();
		KCXPPint Reason   = new KCXPPint();
		KCXPGMO  GetMsgOpts  = new KCXPGMO();
		KCXPMD   MsgDesc     = new KCXPMD();		
		// Each get returns at most 32672 bytes, header included.
		KCXPPint BuffLen=new KCXPPint(KCBP_RECEIVE_BUF_SIZE);
		byte[] Buffer=new byte[KCBP_RECEIVE_BUF_SIZE];
		
		// The get options and the wait are the same for every packet; only the match fields change
		// from loop to loop.
		GetMsgOpts.Options=8449;
		
		GetMsgOpts.WaitInterval=nTimeout;
		MsgDesc.strMsgId=szMsgId;
		while (true)
		{	
			// Three match modes. A first character of '\0' matches any message. The id "0" matches
			// correlation id "0", plus the group id when one is set and the call type allows it.
			// Any other id matches that message id together with the expected packet index as
			// correlation id.
			if (szMsgId.charAt(0) == '\0')
				GetMsgOpts.MatchOptions = 0;
			else if (szMsgId.compareTo("0") == 0)
			{
				// In the "0" mode the expected index restarts at 0. After the first packet szMsgId
				// takes the received id, so later packets use the third mode with correlation ids
				// "1", "2" and so on.
				m_nPacketIndex = 0;
				GetMsgOpts.MatchOptions = 2;
				MsgDesc.strCorrelId = szMsgId;
				// Type 5, which fetches an earlier call's reply, always adds the group id; types 1
				// and 0 follow the same nGroupIdMode bits as SendRequest.
				if (m_szGroupId.charAt(0) != 0 && (nType == 1 && (m_stConnectionInfo.nGroupIdMode & 1) != 0 ||
					nType == 0 && (m_stConnectionInfo.nGroupIdMode & 2) != 0 ||
					nType == 5) )
				{
					GetMsgOpts.MatchOptions |= 4;
					MsgDesc.strGroupId = m_szGroupId;
				}
			}
			else
			{
				GetMsgOpts.MatchOptions = 3;
				MsgDesc.strCorrelId = String.format("%d", m_nPacketIndex);
			}

			// every packet is taken with a get, whatever the confirm option
			KCXPAPI kcxpapi = (KCXPAPI)m_stConnectionInfo.hReceiveConn;
			KCXPPint hReceiveObj=(KCXPPint)m_stConnectionInfo.hReceiveObj;
			kcxpapi.Get(hReceiveObj.x,MsgDesc, GetMsgOpts, BuffLen.x, Buffer, DataLen, CompCode, Reason);

			if (CompCode.x == 2)
			{
				if (Reason.x == 2054 ||
					Reason.x == 2003 ||
					Reason.x == 2004)
				{
					DisConnect();
					Connect(m_stConnectionInfo.szServerName, m_stConnectionInfo.szUserName,
						m_stConnectionInfo.szPlainPassword);
				}
				if (Reason.x!=0)
					return Reason.x;
				else  return 9999;
			}

			int nHeadSize = KCBPPacketHeadRaw_Size(pstKCBPPacket.stKCBPPacketHeadRaw);
			// A message shorter than the 126-byte header, or longer than the buffer, is rejected
			// before any field is parsed.
			if (DataLen.x < nHeadSize || DataLen.x > Buffer.length)
				return 9999;

			if (szMsgId.charAt(0) != '\0')
			{
				// When a specific id was asked for and a different one came back, the connection
				// is rebuilt and 2054 is returned, the same code a broken connection gives. The id
				// "0" is one character long, so it skips this check.
				if ( szMsgId.length() > 1 && szMsgId.charAt(1) != '\0'
					&& MsgDesc.strMsgId.compareTo(szMsgId) != 0)				
				{
					DisConnect();
					Connect(m_stConnectionInfo.szServerName, m_stConnectionInfo.szUserName,
					m_stConnectionInfo.szPlainPassword);
					return 2054;
				}
			}			
			Buffer2Packet(Buffer,pstKCBPPacket,DataLen.x);			
			PacketHeadRaw2Cooked(stKCBPPacketHeadCooked, pstKCBPPacket.stKCBPPacketHeadRaw);	

			// The declared body length must fit within the bytes actually received, since the copy
			// below reads that many body bytes.
			if (stKCBPPacketHeadCooked.PacketLength < 0 ||
				stKCBPPacketHeadCooked.PacketLength > DataLen.x - nHeadSize)
				return 9999;

			// Checked only when option 5 is non-zero; the parity covers this packet's own body.
			if (m_stConnectionInfo.nParity != 0 && VerifyParity(pstKCBPPacket)!=0)
				return 101;

			// When option 6 is set, packets must arrive with PacketIndex 0, 1, 2 and so on, in
			// order.
			if (m_stConnectionInfo.nVerifySequence!=0 && stKCBPPacketHeadCooked.PacketIndex != m_nPacketIndex)
				return 102;

			m_nPacketIndex++;

			//Grow the receive buffer when the reply does not fit.
			if (stKCBPPacketHeadCooked.PacketLength + nOffset > m_nReceiveBufferSize)
			{
				// Grows in 32672-byte steps until the joined data fits, then copies the old
				// contents across. Example: 30000 bytes held in a 32672-byte buffer plus a
				// 5000-byte packet need 35000, so the buffer becomes 65344.
				int nNewSize = m_nReceiveBufferSize+KCBP_RECEIVE_BUF_SIZE;
				while (stKCBPPacketHeadCooked.PacketLength + nOffset > nNewSize)
					nNewSize += KCBP_RECEIVE_BUF_SIZE;
				byte[] p=new byte[nNewSize];

				System.arraycopy(m_pReceiveBuffer.PacketBody,0,p,0,m_nReceiveBufferSize);
				
				m_pReceiveBuffer.PacketBody=p;
				m_nReceiveBufferSize=nNewSize;
			}

		
			System.arraycopy(pstKCBPPacket.PacketBody,0,m_pReceiveBuffer.PacketBody,nOffset,stKCBPPacketHeadCooked.PacketLength);			
			nOffset += stKCBPPacketHeadCooked.PacketLength;

			// Later packets are matched against the id this packet carried.
			szMsgId=MsgDesc.strMsgId;
			if ((stKCBPPacketHeadCooked.EOP & nEndFlag) != 0)
				break;
		}

		// A zero byte follows the data when there is room, so the body can be read as a C-style
		// string.
		if (nOffset < m_nReceiveBufferSize)
			m_pReceiveBuffer.PacketBody[nOffset] = 0;

		// The header written back keeps the last packet's fields, with PacketLength set to the
		// total of all bodies; nLen carries the same total as a full int.
		stKCBPPacketHeadCooked.PacketLength = nOffset;
		PacketHeadCooked2Raw(m_pReceiveBuffer.stKCBPPacketHeadRaw, stKCBPPacketHeadCooked);

		nLen.x = stKCBPPacketHeadCooked.PacketLength;

		return 0;
	}
	
	String GetNetAddapterAddress(String szAddress, int nFormat)
	{
		return "";
	};

	int Trace(String szTitle, String pBuffer, int nLength)
	{
		return 0;
	};

	int XA_Init(int nIndex)
	{
		return 0;
	};

	int XA_Exit(int nIndex)
	{
		return 0;
	};

	int XA_Write(byte[] pBuffer, int nLen, int nTimeout) 
	{
		return 0;
	}

	int XA_Read(String pBuffer, int pnLen, int nTimeout)
	{
		return 0;
	}

	
	public int GetVersion(KCBPInt nVersion) 
	{
		nVersion.x = 1;
		return 0;
	}

	/**
	 * Reports 0 for the object and string indexes 0, 7, 12, 13, 15, 18 and 19, and 4 for every
	 * other index, 21 included.
	 */
	public int GetOptionLength(int nIndex) 
	{
		int nLen = 0; 

		switch (nIndex)
		{
			case 0: 
			case 7:   
			case 12:
			case 13:
			case 15:
			case 18: 
			case 19:
				break;
			default:
				nLen = 4;
				break;
		}

		return nLen;
	}

	/**
	 * Tells callers which holder GetOption expects: "int" for a KCBPInt, "string" for a byte array
	 * (indexes 15 and 21), and "object" for indexes 0, 7, 12, 13, 18 and 19.
	 */
	public String GetOptionType(int nIndex)
	{
		String type = "int";

		switch (nIndex)
		{
			case 0:
			case 7: 
				type = "object";
				break;
			case 12:
			case 13:
				type = "object";
				break;
			case 15:
			case 21:
				type = "string";
				break;
			case 18:
			case 19:
				type = "object";
				break;
			default:
				type = "int";
				break;
		}

		return type;
	}
	
	/**
	 * Stores one option by index and returns 0 in every case. Int options need pValue to be an
	 * Integer, because the (int) cast unboxes it; any other type throws ClassCastException.
	 * Indexes without a case, such as 0, 11 to 14, 18 and 19, are ignored.
	 */
	public int SetOption(int nIndex, Object pValue, int nOptionLen) 
	{
		switch (nIndex)
		{
		case 1: //int
			m_stConnectionInfo.nTimeout = (int) pValue;
			break;
		case 2: //int
			m_stConnectionInfo.nTraceMode = (int) pValue;
			break;
		case 3: //int
			m_stConnectionInfo.nCryptMode = (int) pValue;
			break;
		case 4: //int
			m_stConnectionInfo.nCompressMode = (int) pValue;
			break;
		case 5: //int
			m_stConnectionInfo.nParity = (int) pValue;
			break;
		case 6: //int
			m_stConnectionInfo.nVerifySequence = (int) pValue;
			break;
		case 7: //object
		{
			// Option 7 supplies a connection definition for the current slot. An identical one
			// (all seven compared fields equal, each non-null) only turns the connection cache on,
			// so Connect with the same credentials keeps the open handles. A different one
			// replaces the slot, clears the cache and resets the protocol to 0, so Connect no
			// longer returns early.
			tagKCBPConnectOption pOld = m_stConnectionInfo.stKCBPConnection[m_stConnectionInfo.nCurrentConnection];
			tagKCBPConnectOption pNew = (tagKCBPConnectOption) pValue;

			if (pOld != null &&
				pOld.szServerName.compareTo(pNew.szServerName)==0 &&
				pOld.nProtocal == pNew.nProtocal &&
				pOld.szAddress.compareTo(pNew.szAddress)==0 &&
				pOld.nPort == pNew.nPort &&
				pOld.szSendQName.compareTo(pNew.szSendQName)==0 &&
				pOld.szReceiveQName.compareTo(pNew.szReceiveQName)==0 &&
				pOld.szReserved.compareTo(pNew.szReserved)==0)
			{
				m_stConnectionInfo.bConnectionCache = true;
			}
			else
			{
				m_stConnectionInfo.bConnectionCache = false;
				m_stConnectionInfo.nCurrentProtocal = 0;
				m_stConnectionInfo.stKCBPConnection[m_stConnectionInfo.nCurrentConnection] = (tagKCBPConnectOption) pValue;
			}
		}
			break;
		case 8: //int
			m_stConnectionInfo.nConnectHandle = (int) pValue;
			break;
		case 9: //int
			m_stConnectionInfo.nConfirm = (int) pValue;
			break;
		case 10: //int
			// Writes the flag held in Misc, not this class's g_nNullInputValuePass; option 10 in
			// GetOption reads the same Misc value.
			Misc.g_nNullInputValuePass = (int) pValue;
			break;
		case 15: //string
			m_szGroupId = (String) pValue;
			break;
		case 16: //int
			m_stConnectionInfo.nGroupIdMode = (int) pValue;
			break;
		case 17: //int
			m_stConnectionInfo.nReceivePacketByGroup = (int) pValue;
			break;
		case 20: //int
			g_nPoolSize = (int) pValue;
			break;
		case 21: //string
		{
			String szLogDir = (String) pValue;

			// Only records the directory string, which option 21 in GetOption returns.
			LogDir(szLogDir);
		}
			break;
		default:
			break;
		}

		return 0;
	}

	boolean LogDir(String pDir)
	{
		m_szLogDir = pDir;
		return true;
	};

	/**
	 * Reads one option into the holder named by type: a KCBPInt for "int", a byte array for
	 * "string", or a tagKCBPConnectOption for option 7. The holder must match the index, since a
	 * null intvalue or strvalue throws. Returns 0.
	 */
	public int GetOption(int nIndex, Object pValue, String type)
	{
		int nRet = 0;
		// int 类型的值
		KCBPInt intvalue = null;
		// String 类型的值
		byte[] strvalue = null;

		if (type.compareTo("int") == 0)
			intvalue = (KCBPInt) pValue;
		else if (type.compareTo("string") == 0)
			strvalue = (byte[]) pValue;

		switch (nIndex)
		{
		case 1:	//int
			intvalue.x = m_stConnectionInfo.nTimeout;
			break;
		case 2:	//int
			intvalue.x = m_stConnectionInfo.nTraceMode;
			break;
		case 3:	//int
			intvalue.x = m_stConnectionInfo.nCryptMode;
			break;
		case 4:	//int
			intvalue.x = m_stConnectionInfo.nCompressMode;
			break;
		case 5:	//int
			intvalue.x = m_stConnectionInfo.nParity;
			break;
		case 6:	//int
			intvalue.x = m_stConnectionInfo.nVerifySequence;
			break;
		case 7:	//object
		{
			// Copies the current slot's fields into the caller's object, including the user,
			// password, proxy and SSL fields that SetOption never compares; the slot must be
			// filled.
			tagKCBPConnectOption connectionOption = (tagKCBPConnectOption)pValue;
			tagKCBPConnectOption dest = m_stConnectionInfo.stKCBPConnection[m_stConnectionInfo.nCurrentConnection];
			
			connectionOption.szServerName=dest.szServerName;
			connectionOption.nProtocal=dest.nProtocal;
			connectionOption.szAddress=dest.szAddress;
			connectionOption.nPort=dest.nPort;
			connectionOption.szSendQName=dest.szSendQName;
			connectionOption.szReceiveQName=dest.szReceiveQName;
			connectionOption.szReserved=dest.szReserved;
			connectionOption.username=dest.username;
			connectionOption.password=dest.password;
			connectionOption.szProxy=dest.szProxy;
			connectionOption.szSSL=dest.szSSL;
			
		}
		break;
		case 8:	//int
			intvalue.x = m_stConnectionInfo.nConnectHandle;
			break;
		case 9:	//int
			intvalue.x = m_stConnectionInfo.nConfirm;
			break;
		case 10:
			intvalue.x = Misc.g_nNullInputValuePass;

			break;
		case 15:	//string
			// Copies with no terminator into the caller's array, which must be at least as long as
			// the value: 24 bytes for the default group id.
			System.arraycopy(m_szGroupId.getBytes(),0,strvalue,0,m_szGroupId.getBytes().length );
			break;
		case 16:	//int
			intvalue.x = m_stConnectionInfo.nGroupIdMode;

			break;
		case 20:	//int
			intvalue.x = g_nPoolSize;

			break;
		case 21:	//string
			System.arraycopy(m_szLogDir.getBytes(),0,strvalue,0,m_szLogDir.getBytes().length );
			break;
		case 17:	//int
			intvalue.x = m_stConnectionInfo.nReceivePacketByGroup;
			break;
		default:
			break;
		}

		return nRet;
	};
	
	/**
	 * Returns 0 at once when the cache flag is set, the name and credentials equal the stored ones
	 * and all handles are open. Otherwise it tries the matching definitions in rotation, each slot
	 * at most once, and returns 0 on the first that connects. -1 means no definition exists, -2
	 * that none could be selected, and any other value is the last BuildConnection result.
	 * Example: with three matches where the first fails, the second is tried next, and its success
	 * returns 0.
	 */
	public int Connect(String ServerName, String UserName, String Password)
	{
		int nIndex;
		int nRet = -1;
		int nCount;
		int nSelected = 0;
		int[] nFlag=new int[16];
		
		for (int i = 0; i < 16; i++)
			nFlag[i] = 0;

		// ServerName, UserName and Password must be non-null here, since equals is called on them.
		if (m_stConnectionInfo.bConnectionCache)
		{
			if (ServerName.equals(m_stConnectionInfo.szServerName) &&
				UserName.equals(m_stConnectionInfo.szUserName) &&
				Password.equals(m_stConnectionInfo.szPlainPassword))
			{
				if (m_stConnectionInfo.nCurrentProtocal != 24)
				{
					if (m_stConnectionInfo.hSendConn != null && m_stConnectionInfo.hSendObj != null &&
						m_stConnectionInfo.hReceiveConn != null && m_stConnectionInfo.hReceiveObj != null)
						return 0;
				}
				else
				{
					if (m_stConnectionInfo.pKCBPXAHandle != null)
						return 0;
				}
			}
		}

		nCount = CountServerDefinition(ServerName);
		if (nCount == 0)
			return -1;
		do
		{
			nIndex = SelectConnection(ServerName);
			if (nIndex < 0)
				return -2;
			// Skips a slot already tried; the do-while condition is still tested, and
			// SelectConnection's rotation moves on to another slot.
			if (nFlag[nIndex] != 0)
				continue;
			else
				nFlag[nIndex] = 1;
			nSelected++;
			nRet = BuildConnection(nIndex, ServerName, UserName, Password);
			if (nRet == 0)
			{
				// A reference comparison; either way the name ends up stored and 0 is returned, so
				// later reconnects reuse it.
				if (m_stConnectionInfo.szServerName == ServerName)
					return nRet;
				m_stConnectionInfo.szServerName = ServerName;
				return nRet;
			}
		} while (nSelected < nCount);

		return nRet;
	}

	/**
	 * Closes the send connection, then the receive connection unless it is the same object, and
	 * clears all four handles. A failed Disconn prints the reason and returns -1 with the
	 * remaining handles left as they were. Under protocol 24, XA_Exit's result is returned
	 * instead.
	 */
	public int DisConnect()
	{
		int Options;
		KCXPPint CompCode = new KCXPPint();
		KCXPPint Reason   = new KCXPPint();
		Object hSendConn=null;		

		if (m_stConnectionInfo.nCurrentProtocal == 24)
			return XA_Exit(m_stConnectionInfo.nCurrentConnection);
		
		hSendConn=m_stConnectionInfo.hSendConn; 
		/* Close the connection to the queue manager */
		if (m_stConnectionInfo.hSendConn != null)
		{
			Options = 0;
			KCXPAPI kcxpapi = (KCXPAPI)hSendConn;
			kcxpapi.Disconn(Options,CompCode,Reason);
			if (CompCode.x == 2)
			{
				System.out.printf("The Client disconnect the connection error[%d].\n", Reason.x);
				return -1;
			}
		}
		// A shared connection was already closed above, so only the field is cleared.
		if (hSendConn ==m_stConnectionInfo.hReceiveConn) 
			m_stConnectionInfo.hReceiveConn=null;
		else if (m_stConnectionInfo.hReceiveConn != null)
		{
			Options = 0;
			KCXPAPI kcxpapi = (KCXPAPI)m_stConnectionInfo.hReceiveConn;
			kcxpapi.Disconn(Options, CompCode, Reason);
			if (CompCode.x == 2)
			{
				System.out.printf("The Client disconnect the connection error[%d].\n", Reason.x);
				return -1;
			}
		}
		
		m_stConnectionInfo.hReceiveConn = null;
		m_stConnectionInfo.hReceiveObj =null;
		m_stConnectionInfo.hSendConn = null;
		m_stConnectionInfo.hSendObj = null;

		return 0;
	}
	
	/**
	 * A receive buffer that grew past 32672 bytes is dropped and a fresh one is allocated. A
	 * missing handle triggers a reconnect when a server name is known; when none is known, or the
	 * reconnect fails, the call returns -1 or the reconnect's result.
	 */
	public int KCBPCall(tagKCBPCallPara pstKCBPCallPara)
	{
		int nRet;

		pstKCBPCallPara.szPassword =  m_stConnectionInfo.szCipherPassword;
		pstKCBPCallPara.pReceiveBuffer = null;
		pstKCBPCallPara.nReceiveBufferSize = 0;
		// A buffer still at 32672 bytes is kept, and the next receive writes over the body that
		// the previous call handed out.
		if (m_pReceiveBuffer!=null && m_nReceiveBufferSize != KCBP_RECEIVE_BUF_SIZE)
		{
			m_pReceiveBuffer=null;
			m_nReceiveBufferSize = 0;
		}
		if (m_pReceiveBuffer == null)
		{
			m_pReceiveBuffer = new KCBPPacket();
			m_pReceiveBuffer.PacketBody=new byte[KCBP_RECEIVE_BUF_SIZE];
			if (m_pReceiveBuffer!=null)   
				m_nReceiveBufferSize = KCBP_RECEIVE_BUF_SIZE;
		}

		// Under protocol 24 no handle check is made.
		if (m_stConnectionInfo.nCurrentProtocal != 24)
			 if (m_stConnectionInfo.hSendConn == null  ||
             m_stConnectionInfo.hSendObj == null ||
             m_stConnectionInfo.hReceiveConn == null ||
             m_stConnectionInfo.hReceiveObj == null) 
					{
						DisConnect();
						nRet = -1;
						if (m_stConnectionInfo.szServerName!=null)
							nRet = Connect(m_stConnectionInfo.szServerName, m_stConnectionInfo.szUserName,	m_stConnectionInfo.szPlainPassword);
						if (nRet != 0)
							return nRet;
					}

		// Type 0 sends and then waits for the reply, type 1 only sends, and type 5 only receives;
		// any other type returns -99 without sending.
		switch (pstKCBPCallPara.nCallType)
		{
			 case 0:
						
						nRet=Call(pstKCBPCallPara,pstKCBPCallPara.nCallType);
						if (nRet == 0) 
						{
							m_nPacketIndex = 0;
							nRet = KCBPGetSpecficReply(pstKCBPCallPara, pstKCBPCallPara.nCallType);
						}	 
						break;
			 case 5:	/* get the result of an earlier call */
						// szCorrelId must hold the decimal packet index to resume from, as
						// returned by the earlier KCBPCall, and szMsgId must still hold that
						// call's message id.
						m_nPacketIndex = Integer.valueOf(pstKCBPCallPara.szCorrelId);
						nRet = KCBPGetSpecficReply(pstKCBPCallPara, pstKCBPCallPara.nCallType);
						break;

			 case 1:
						nRet = Call(pstKCBPCallPara, pstKCBPCallPara.nCallType);
						if (nRet == 0) 
						{
							m_nPacketIndex = 0;
							pstKCBPCallPara.nReturnCode = 0;
							pstKCBPCallPara.nReserved = 0;
						}
						break;

			 default:
						nRet = -99;
						break;
		}
		
		// szCorrelId is updated only on a zero result. It becomes "0" after a type 1 send, the
		// number of reply packets after type 0, and the starting index plus that number after type
		// 5.
		if (nRet == 0)
		{
			 pstKCBPCallPara.szCorrelId = String.valueOf(m_nPacketIndex);		
		}	
		return nRet;
	};
	
	/**
	 * Only constructs an instance, which reads the MAC address, the working directory and the
	 * process id.
	 */
	public static void main(String[] args) {  
		new CKCBPECI();
	}  

}
