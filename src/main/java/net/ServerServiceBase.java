/*
 * Base class for a network server process. StartService reads an XML setting file that defines one
 * or more listeners, configures logging and process-wide network options, and checks an engine
 * environment file. It then starts every listener, with the first listed port serving as the main
 * one. Connections register through OnClientConnected and OnClientDisconnect, which fill a
 * connect-ID map and add or remove queues; ProcessAllClientMessage applies those queues and then
 * lets each client handle its messages. A console loop reads commands from standard input and
 * dispatches them to registered handlers, while subclasses supply the names, setting hooks and
 * client allocation.
 */
package net;

import base.CUint32Time;
import base.CommonTools;

import com.sun.tools.attach.VirtualMachine;

import dict.CDictLoader;

import file.CPackFile;
import file.CPackFileTool;
import file.CPackageBase;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.ipfilter.IpFilterRuleType;
import io.netty.handler.ipfilter.IpSubnetFilterRule;
import io.netty.handler.ipfilter.RuleBasedIpFilter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import sun.misc.Signal;

public abstract class ServerServiceBase {
	public static enum ServiceType {
		Protobuf,
		WebSocket,
		Http,
		Https
	}

	protected final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ServerServiceBase.class);

	private static boolean m_bLogconfigLoaded = false;
	private int m_dwConnectID = 0;
	protected int m_nMsgVersion = 0;
	protected int m_nClientVersion = 0;
	/**
	 * Stays -1 until StartService stamps it with the current CUint32Time value.
	 */
	private int m_nStartTime = -1;
	private static String s_szHotLoaderJar = null;
	private boolean m_bCommanderThread = true;
	private InputStreamReader m_CmdInStream = null;
	/**
	 * These network and debug settings are static, so they are shared by the whole process;
	 * LoadServerConfig writes them while the setting file loads, and the getters return whatever
	 * the last load left.
	 */
	private static boolean m_bShowDebugMsg = true;
	private static boolean m_bShowNetWarning = true;
	private static boolean m_bNetSampler = false;
	private static int m_nNetBuffSize = 1024000;
	private static int m_nMaxNetMsgSizePerSecond = 0;
	private static int m_nMaxNetMsgCountPerSecond = 0;
	private static int m_nNetInterval = 10;
	private boolean m_bCloseNettyLog = false;

	private static boolean m_bProcMsgDirectly = false;
	
	private static boolean m_bisActHeartBeat = true;
	private static int m_nHeartBeatInterval = 20000;
	private static int m_nPingInterval = 20000;
	
	private static int m_nUnionSendSize = 4096;
	private static int m_nUnionSendTime = 300;

	/**
	 * Nothing in this class assigns it, so Instance() returns null unless another class sets it.
	 */
	static protected ServerServiceBase m_Instance;

	public static ServerServiceBase Instance() {
		return m_Instance;
	}

	public static boolean isSSL() {
		return false;
	}
	
	public static boolean isActHeartBeat() {
		return m_bisActHeartBeat;
	}
	
	public static void setActHeartBeat(boolean bAct) {
		m_bisActHeartBeat = bAct;
	}

	public static int getNetBuffSize() {
		return m_nNetBuffSize;
	}
	
	public static int getPingInterval() {
		return m_nPingInterval;
	}
	public static int getHeartBeatInterval() {
		return m_nHeartBeatInterval;
	}
	
	public static void setHeartBeatInterval(int nIntervalMS) {
		m_nHeartBeatInterval = nIntervalMS;
	}

	public static boolean isActNetSampler() {
		return m_bNetSampler;
	}

	public static int getMaxNetMsgSizePerSecond() {
		return ServerServiceBase.m_nMaxNetMsgSizePerSecond;
	}

	public static void setMaxNetMsgSizePerSecond(int nMaxNetMsgSizePerSecond) {
		ServerServiceBase.m_nMaxNetMsgSizePerSecond = nMaxNetMsgSizePerSecond;
	}

	public static int getMaxNetMsgCountPerSecond() {
		return ServerServiceBase.m_nMaxNetMsgCountPerSecond;
	}

	public static void setMaxNetMsgCountPerSecond(int nMaxNetMsgCountPerSecond) {
		ServerServiceBase.m_nMaxNetMsgCountPerSecond = nMaxNetMsgCountPerSecond;
	}

	private String m_szServerAddressAlias = null;

	public String getAddressAlias() {
		return m_szServerAddressAlias;
	}

	public static boolean isProcMsgDirectly() {
		return m_bProcMsgDirectly;
	}

	public static void setProcMsgDirectly(boolean b) {
		ServerServiceBase.m_bProcMsgDirectly = b;
	}
	
	public static int getUnionSendSize() {
		return m_nUnionSendSize;
	}
	
	public static int getUnionSendTime() {
		return m_nUnionSendTime;
	}

	public static int getNetInterval() {
		return m_nNetInterval;
	}

	/**
	 * Netty logging stays open only when debug output is on and m_bCloseNettyLog is false, that is
	 * when the net_log entry was "true" or absent; every other combination reports closed.
	 */
	public boolean isCloseNettyLog() {
		if (isDebug() && !m_bCloseNettyLog) {
			return false;
		}
		return true;
	}
	
	public static org.slf4j.Logger getLogger() {
		return logger;
	}

	public boolean isStarted() {
		return m_cMainService.isStarted();
	}

	public int getStartTime() {
		return this.m_nStartTime;
	}

	public static boolean isDebug() {
		return m_bShowDebugMsg;
	}

	public static boolean isShowNetWarning() {
		if (m_bShowDebugMsg && m_bShowNetWarning)
			return true;
		return false;
	}

	private Thread m_MainProcessThread;

	Thread getMainProcessThread() {
		return m_MainProcessThread;
	}

	public List<CIPFilterRule> getWhiteList() {
		return null;
	}

	public List<CIPFilterRule> getBlackList() {
		return null;
	}

	protected void onStart() {
	}

	/**
	 * m_cServices holds every listener to start. m_cMainService belongs to the first port element,
	 * answers the address and port getters, and may be replaced by an HTTP service while the
	 * setting file loads.
	 */
	private List<IProtoServerService> m_cServices = new ArrayList<IProtoServerService>();
	private IProtoServerService m_cMainService = new CProtoServerService(this, true);

	public int getServerID() {
		return m_cMainService.getServerID();
	}

	static private Integer m_nSendMessageSerial = 0;

	static int s_getMessageSerial() {
		// The wrap test runs under the lock, so the serial goes from MAX_VALUE back to 0 and is
		// never negative. Zero is returned once per wrap. The lock is the class, since the ++
		// replaces the Integer object.
		synchronized (ServerServiceBase.class) {
			if (m_nSendMessageSerial == Integer.MAX_VALUE) {
				m_nSendMessageSerial = 0;
			} else {
				++m_nSendMessageSerial;
			}
			return m_nSendMessageSerial;
		}
	}

	protected void SetServerAddress(InetAddress cAddress, int uPort) {
		m_cMainService.SetServerAddress(cAddress, uPort);
	}

	public void ProcessAllServerDefine(IProcessServerCallback cb) {
		if (cb == null) {
			return;
		}
		for (IProtoServerService it : m_cServices) {
			cb.invoke(it.getType(), it.getAddress(), it.getPort());
		}
	}

	private static int[][] m_ConnectGuid = null;

	public static int[][] getServerConnectGuid() {
		return m_ConnectGuid;
	}

	public static void setServerConnectGuid(int[][] uGuid) {
		m_ConnectGuid = uGuid;
	}

	/**
	 * Both factories call OnSelect on the fresh handler before handing it back to the calling
	 * service.
	 */
	ServerServiceHandler getNewProtoBufClientHandle(CProtoServerService cServer) {
		ServerServiceHandler pService = new ServerServiceHandler(cServer);
		pService.OnSelect();
		return pService;
	}

	WebsockServerHandler getNewWebSocketClientHandle(CProtoServerService cServer) {
		WebsockServerHandler pService = new WebsockServerHandler(cServer);
		pService.OnSelect();
		return pService;
	}

	public boolean isIPV6(InetAddress cAddress) {
		return m_cMainService.isIPV6(cAddress);
	}

	protected InetAddress getAddress() {
		return m_cMainService.getAddress();
	}

	/**
	 * With a null address and a ServerOutAddress alias set, the alias is resolved through DNS and
	 * its bytes are packed into an int by CommonTools.IPBytesToInt. If resolution fails, the
	 * exception is logged and the main service's answer is used, as it is for any non-null
	 * address.
	 */
	public int getAddress(InetAddress cAddress) {
		if (cAddress == null) {
			if (m_szServerAddressAlias != null && m_szServerAddressAlias.length() > 0) {
				try {
					InetAddress cAliasAddress = InetAddress.getByName(m_szServerAddressAlias);
					return CommonTools.IPBytesToInt(cAliasAddress.getAddress());
				} catch (UnknownHostException e) {
					CommonTools.OutputException(e, logger);
				}
			}
		}
		return m_cMainService.getAddress(cAddress);
	}

	/**
	 * Same as getAddress but ignores the alias, always asking the main service.
	 */
	public int getOriginAddress(InetAddress cAddress) {
		return m_cMainService.getAddress(cAddress);
	}

	public int getListenAddress(InetAddress cAddress) {
		return m_cMainService.getListenAddress(cAddress);
	}

	public String getHostAddress() {
		return m_cMainService.getHostAddress();
	}

	public int getPort() {
		return m_cMainService.getPort();
	}

	/**
	 * Returns the port of the first service of that type in list order, or -1 when none exists;
	 * setProtocolPort likewise changes only that first match and does nothing when there is none.
	 */
	public int getProtocolPort(ServiceType eType) {
		for (IProtoServerService s : m_cServices) {
			if (s.getType() == eType) {
				return s.getPort();
			}
		}
		return -1;
	}

	public void setProtocolPort(ServiceType eType, int nPort) {
		for (IProtoServerService s : m_cServices) {
			if (s.getType() == eType) {
				s.setPort(nPort);
				break;
			}
		}
	}

	public int GetMsgVersion() {
		return m_nMsgVersion;
	}

	public int GetClientVersion() {
		return m_nClientVersion;
	}

	public abstract int GetMessageVerion();

	public abstract String ServerName();

	public abstract String SettingFileName();

	public abstract String SettingNodeName();

	/**
	 * Parses SettingFileName() plus ".xml" with external entities turned off, then hands the DOM
	 * to LoadSetFile. Any failure, including a bad number or type name in the settings, is logged
	 * and becomes false, which StartService treats as fatal.
	 */
	protected boolean ReadSetFile() {
		String fileName = SettingFileName() + ".xml";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			org.w3c.dom.Document document = db.parse(fileName);
			LoadSetFile(document);
			return true;
		} catch (java.io.FileNotFoundException e) {
			logger.warn(e.getMessage());
			CommonTools.OutputException(e, this.getLogger());
			return false;
		} catch (Exception e) {
			logger.warn(e.getMessage());
			CommonTools.OutputException(e, this.getLogger());
			return false;
		}
	}

	protected abstract void OnInitialize() throws Exception;

	protected abstract void OnLoadSetFile(org.w3c.dom.Document document, org.w3c.dom.Element root) throws Exception;

	/**
	 * Port elements are looked up inside the first element named by SettingNodeName(), or across
	 * the whole document when there is none. Each port element becomes a listener: element 0
	 * reuses the main service and later ones get a new service. The type attribute must match a
	 * ServiceType name exactly, since ServiceType.valueOf throws otherwise, and it defaults to
	 * Protobuf when empty.
	 */
	protected void LoadSetFile(org.w3c.dom.Document document) throws Exception {
		org.w3c.dom.Element root;
		org.w3c.dom.NodeList nl = document.getElementsByTagName(SettingNodeName());
		if (nl != null && nl.getLength() > 0) {
			root = (org.w3c.dom.Element) nl.item(0);
			nl = root.getElementsByTagName("port");
		} else {
			root = null;
			nl = document.getElementsByTagName("port");
		}
		if (nl == null || nl.getLength() == 0) {
			if (isDebug()) {
				logger.warn("there are no any server settring!!!");
			}

		}
		try {
			if (nl.getLength() > 0) {
				int n = nl.getLength();
				for (int i = 0; i < n; ++i) {
					org.w3c.dom.Element elem = (org.w3c.dom.Element) nl.item(i);
					String addr = elem.getAttribute("address");
					String port = elem.getAttribute("port");
					String szType = elem.getAttribute("type");
					ServiceType eServerType;
					if (szType != null && szType.length() > 0) {
						eServerType = ServiceType.valueOf(szType);
					} else {
						eServerType = ServiceType.Protobuf;
					}
					InetAddress cAddress;
					if (addr != null && addr.length() > 0 && addr != "127.0.0.1") {
						cAddress = InetAddress.getByName(addr);
					} else {
						cAddress = null;
					}
					int nPort;
					if (port != null) {
						nPort = Integer.parseInt(port);

						IProtoServerService cServer;
						if (i == 0) {
							if (eServerType == ServiceType.Http || eServerType == ServiceType.Https) {
								// http服务 必须在首端
								m_cServices.remove(m_cMainService);
								m_cMainService = new CHttpProtoServerService(this);
							}
							// StartService already put the main service in m_cServices, so the
							// indexOf check keeps it from being listed twice; a replaced HTTP main
							// service is added here instead.
							cServer = m_cMainService;
							if (-1 == m_cServices.indexOf(cServer)) {
								m_cServices.add(cServer);
							}

						} else {
							if (eServerType == ServiceType.Http || eServerType == ServiceType.Https) {
								cServer = new CHttpProtoServerService(this);
							} else {
								cServer = new CProtoServerService(this, false);
							}
							m_cServices.add(cServer);
						}
						// The last argument marks only the first listed port as the main one.
						cServer.Set(cAddress, nPort, eServerType, i == 0);
						cServer.loadDefine(elem);
					} else {
						nPort = -1;
					}
				}
				if (m_cServices.size() == 0) {
					throw new Exception("there are no any VALID server settring!!!");
				}
			}
			// The outward address alias is read only from the setting node, never from the
			// document-wide fallback, and is kept as text until getAddress resolves it.
			String s = root != null ? root.getAttribute("ServerOutAddress") : null;
			if (s != null && s.length() > 0) {
				m_szServerAddressAlias = s;
			}

			// The subclass hook runs after the listeners exist but before the config entries, so
			// static network settings it reads still hold their defaults or earlier values.
			OnLoadSetFile(document, root);
			// Only the first config element is used; each of its elem children is dispatched to
			// LoadServerConfig by its id attribute.
			nl = document.getElementsByTagName("config");
			if (nl != null && nl.getLength() > 0) {
				org.w3c.dom.Element elem = (org.w3c.dom.Element) nl.item(0);
				nl = elem.getElementsByTagName("elem");
				if (nl != null) {
					int n = nl.getLength();
					for (int i = 0; i < n; ++i) {
						elem = (org.w3c.dom.Element) nl.item(i);
						String szKey = elem.getAttribute("id");
						if (szKey != null) {
							LoadServerConfig(szKey, elem);
						}
					}
					
					// The heartbeat is raised to at least twice NetInterval, comparing the raw
					// numbers. With NetInterval 800 and HeartBeatInterval 1 (stored as 1000), it
					// becomes 1600; with the default NetInterval of 10 nothing changes. A zero
					// interval is left alone, and this step runs only when a config element
					// exists.
					if (m_nHeartBeatInterval != 0 && m_nHeartBeatInterval < (m_nNetInterval * 2)) {
						m_nHeartBeatInterval = (m_nNetInterval * 2);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Runs at most once per process because the flag is static. The file is SettingNodeName() plus
	 * "_logback.xml" in user.dir; a missing, non-regular or unreadable file throws IOException, so
	 * StartService fails before the setting file is read. On success the logback context is reset
	 * and reconfigured from that file.
	 */
	private void LoadLogConfig() throws Exception {
		if (m_bLogconfigLoaded) {
			return;
		}
		String szRoot = java.lang.System.getProperties().getProperty("user.dir");
		String externalConfigFileLocation;
		if (szRoot != null) {
			// A separator is appended only when user.dir does not already end in one.
			char ch = szRoot.charAt(szRoot.length() - 1);
			if (ch != '\\' && ch != '/') {
				szRoot += '/';
			}
			externalConfigFileLocation = szRoot + SettingNodeName() + "_logback.xml";
		} else {
			externalConfigFileLocation = SettingNodeName() + "_logback.xml";
		}
		ch.qos.logback.classic.LoggerContext lc = (ch.qos.logback.classic.LoggerContext) org.slf4j.LoggerFactory
				.getILoggerFactory();
		System.out.println("logpath:" + externalConfigFileLocation);

		java.io.File externalConfigFile = new java.io.File(externalConfigFileLocation);
		if (!externalConfigFile.exists()) {
			throw new IOException(
					"Logback External Config File Parameter does not reference a file that exists");
		} else {
			if (!externalConfigFile.isFile()) {
				throw new IOException(
						"Logback External Config File Parameter exists, but does not reference a file");
			} else {
				if (!externalConfigFile.canRead()) {
					throw new IOException(
							"Logback External Config File exists and is a file, but cannot be read.");
				} else {
					ch.qos.logback.classic.joran.JoranConfigurator configurator = new ch.qos.logback.classic.joran.JoranConfigurator();
					configurator.setContext(lc);
					lc.reset();
					configurator.doConfigure(externalConfigFile);
					ch.qos.logback.core.util.StatusPrinter.printInCaseOfErrorsOrWarnings(lc);
					logger.warn(
							"====================== This is new log Start ======================");
					m_bLogconfigLoaded = true;
				}
			}
		}
	}

	/**
	 * Shuts down in a fixed order: it saves sampler data when sampling is on, stops the console
	 * loop, interrupts the main thread, releases every listener and each connected client, and
	 * finally empties the run list and both queues.
	 */
	public void Release() {
		logger.info("Service start shutdown!");
		if (m_bNetSampler) {
			CNetMsgSampler.SaveInfo();
		}
		CloseCmdInput();

		if (m_MainProcessThread != null) {
			m_MainProcessThread.interrupt();
			m_MainProcessThread = null;
		}
		for (IProtoServerService cServer : m_cServices) {
			cServer.Release();
		}
		for (Map.Entry<Integer, IServerServiceInterface> it : m_Clients.entrySet()) {
			it.getValue().Release();
		}
		m_ClientLists.clear();
		m_toRemoveClientLists.clear();
		m_toAddClientLists.clear();
		logger.info("Service shutdown!");
	}

	/**
	 * The thread is named ServerName() plus "MainThread"; StartService passes false, so in that
	 * call the thread is only created and is left unstarted.
	 */
	protected void StartProcessThread(Runnable hThread, boolean bStartIM) {
		if (hThread != null) {
			m_MainProcessThread = new Thread(hThread, ServerName() + "MainThread");
			if (bStartIM) {
				m_MainProcessThread.start();
			}
		}
	}

	/**
	 * Clears all earlier registrations before adding ? and help. StartService calls this after the
	 * setting file is read, so commands registered during OnLoadSetFile are dropped, while those
	 * registered in OnInitialize survive.
	 */
	protected void registerAllCommandHandle() {
		m_bCommanderThread = true;
		m_CommandHandler.clear();
		registerCommandHandle("?", new IConsoleCommandHandler() {
			@Override
			public void ProcessComand(String... szParam) {
				PrintHelp();
			}
		}, "show command list");
		registerCommandHandle("help", new IConsoleCommandHandler() {
			@Override
			public void ProcessComand(String... szParam) {
				PrintHelp();
			}
		}, "show command list");
	}

	/**
	 * Attaches to this same JVM, taking the pid from the part of the runtime MXBean name before
	 * "@". It loads the agent jar, resolved against user.dir, with szArgs as the agent options. It
	 * returns false only when no pid was read or attach returned null; attach and load failures
	 * propagate as exceptions.
	 */
	private static boolean ActHotLoader(String szMainClassName, String szHotLoaderJar, String szArgs) throws Exception {
		String name = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
		String pid = name.split("@")[0];
		if (pid != null && pid.length() > 0) {
			VirtualMachine vm = VirtualMachine.attach(pid);
			if (vm == null) {
				logger.warn("th pid({}) is not be attached!", pid);
				return false;
			}

			Properties sp = java.lang.System.getProperties();
			String szUsrDir = sp.getProperty("user.dir").replace('\\', '/');
			if (szUsrDir != null) {
				if (szUsrDir.charAt(szUsrDir.length() - 1) != '/') {
					szHotLoaderJar = szUsrDir + '/' + szHotLoaderJar;
				} else {
					szHotLoaderJar = szUsrDir + szHotLoaderJar;
				}
			}
			logger.info("load hotloader: {},{} ...", szHotLoaderJar, szArgs);
			vm.loadAgent(szHotLoaderJar, szArgs);
			vm.detach();
			return true;
		}
		return false;
	}

	/**
	 * Start order matters. The main service is listed before the setting file so that LoadSetFile
	 * can reuse or replace it, and logging is configured early. The hot loader runs only after the
	 * HotLoader config entry has been read, command handlers and OnInitialize follow, and
	 * listeners start last. If LoadRunEnvironment returns false, the method returns quietly and no
	 * listener starts.
	 */
	public void StartService(Runnable hThread) throws Exception {
		// A system property isDebug of "true" turns debug output on; the debug config entry then
		// leaves the property's value in force.
		String val = System.getProperty("isDebug");
		if (val != null && val.equals("true")) {
			m_bShowDebugMsg = true;
		}

		m_cServices.add(m_cMainService);
		m_nStartTime = CUint32Time.g_GetCurUInt32Timer1(null);
		LoadLogConfig();
		CPackFileTool.g_FuncSetRootFilePath(java.lang.System.getProperties().getProperty("user.dir"));

		Runtime.getRuntime().addShutdownHook(new CleanWorkThread(this));

		CMySignalHandler cSignalHandler = new CMySignalHandler();
		// Failures while installing the signal handlers are ignored, so startup continues without
		// them.
		try {
			Signal.handle(new Signal("TERM"), cSignalHandler);
			Signal.handle(new Signal("INT"), cSignalHandler);
		} catch (Exception e) {
			
		}

		if (!ReadSetFile()) {
			throw new Exception("The setting file is read failed!");
		}

		if (s_szHotLoaderJar != null && s_szHotLoaderJar.length() > 0) {
			ActHotLoader(getClass().getSimpleName(), s_szHotLoaderJar, SettingNodeName());
		}

		StartProcessThread(hThread, false);
		registerAllCommandHandle();
		WebsockServerHandler.registerMessageProcesser();
		ServerServiceHandler.registerMessageProcesser();

		try {
			OnInitialize();
			if (!LoadRunEnvironment()) {
				return;
			}
		} catch (Exception e) {
			logger.warn("[{}:OnInitialize] failed!!!", getClass().getName());
			CommonTools.OutputImportantException(e, this.getLogger());
			throw e;
		}

		for (IProtoServerService cServer : m_cServices) {
			cServer.StartService();
		}
	}

	/**
	 * Reads EngineEnv.xml through CPackFile, and any missing file, missing runtime element or
	 * parse error yields false. Otherwise it is true only while the current CUint32Time value is
	 * at most the one parsed from endline, so a start one unit after endline is refused.
	 */
	private boolean LoadRunEnvironment() {
		CPackFile file = new CPackFile();
		String szFileName = "EngineEnv.xml";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			if (!file.Open(szFileName, false, null)) {
				file.close();
				throw new java.io.FileNotFoundException(
						"there are miss DocumentElement in file:" + szFileName);
			}
			org.w3c.dom.Document document = db.parse(file);
			file.close();
			org.w3c.dom.Element root = document.getDocumentElement();
			org.w3c.dom.NodeList nl = root.getElementsByTagName("runtime");
			if (nl != null && nl.getLength() > 0) {
				// the environment is valid only until the "endline" time
				org.w3c.dom.Element elem = (org.w3c.dom.Element) nl.item(0);
				String s = elem.getAttribute("endline");
				int nEndTime = CUint32Time.g_GetUInt32TimerFromString(s);
				int nNow = CUint32Time.g_GetCurUInt32Timer1(null);
				if (nNow <= nEndTime) {
					return true;
				} else {
					return false;
				}
			} else {
				file.close();
				throw new java.io.FileNotFoundException(
						"there are miss setting in file:" + szFileName);
			}
		} catch (java.io.FileNotFoundException e) {
			logger.error(e.getMessage());
			CommonTools.OutputException(e, this.getLogger());
			return false;
		} catch (Exception e) {
			logger.error("the {} is load dict file({}) failed!", getClass().getName(), szFileName);
			logger.error(e.getMessage());
			CommonTools.OutputException(e, this.getLogger());
			return false;
		}
	}

	// Channel Map
	private ConcurrentHashMap<Integer, IServerServiceInterface> m_Clients = new ConcurrentHashMap<Integer, IServerServiceInterface>();

	//////////////////////////////////////////////////////////////////////////
	// 客户Socket管理
	private List<IServerServiceInterface> m_ClientLists = Collections
			.synchronizedList(new ArrayList<IServerServiceInterface>());
	/**
	 * Client changes reach the run list in two steps: connect and disconnect calls append to the
	 * add and remove queues, and ProcessAllClientMessage moves them into m_ClientLists, so the run
	 * list changes only at the start of a pass. m_Clients, by contrast, is updated at once and
	 * serves lookups by connect ID.
	 */
	private List<IServerServiceInterface> m_toAddClientLists = Collections
			.synchronizedList(new ArrayList<IServerServiceInterface>());
	private List<IServerServiceInterface> m_toRemoveClientLists = Collections
			.synchronizedList(new ArrayList<IServerServiceInterface>());

	void InitIPFilter(ChannelPipeline channelPipeline) {
		InitIPFilter(channelPipeline, getWhiteList(), getBlackList());
	}

	/**
	 * When both lists are empty, no filter handler is added at all. Otherwise the array gets two
	 * extra slots, loopback and this host's address, each an ACCEPT rule with prefix length 32,
	 * followed by the whites and then the blacks. With 1 white and 2 black rules the array holds 5
	 * entries.
	 */
	void InitIPFilter(ChannelPipeline channelPipeline, List<CIPFilterRule> cWhites, List<CIPFilterRule> cBlacks) {
		int n = 0;
		if (cWhites != null && cWhites.size() > 0) {
			n += cWhites.size();
		}
		if (cBlacks != null && cBlacks.size() > 0) {
			n += cBlacks.size();
		}
		if (n <= 0) {
			return;
		}
		n += 2;
		IpSubnetFilterRule[] cList = new IpSubnetFilterRule[n];
		int i = 2;
		IpSubnetFilterRule r = new IpSubnetFilterRule("127.0.0.1", 32,
				IpFilterRuleType.ACCEPT);
		cList[0] = r;
		r = new IpSubnetFilterRule(getHostAddress(), 32,
				IpFilterRuleType.ACCEPT);
		cList[1] = r;
		if (cWhites != null) {
			for (CIPFilterRule ip : cWhites) {
				// A rule without a prefix length gets 24 as a white rule or 16 as a black rule,
				// and the default is written back into the caller's rule object.
				if (ip.m_nCIDR == -1) {
					ip.m_nCIDR = 24;
				}
				r = new IpSubnetFilterRule(ip.m_szIPAddress, ip.m_nCIDR,
						IpFilterRuleType.ACCEPT);
				cList[i++] = r;
			}
		}
		if (cBlacks != null) {
			for (CIPFilterRule ip : cBlacks) {
				if (ip.m_nCIDR == -1) {
					ip.m_nCIDR = 16;
				}
				r = new IpSubnetFilterRule(ip.m_szIPAddress, ip.m_nCIDR,
						IpFilterRuleType.REJECT);
				cList[i++] = r;
			}
		}
		// With white rules alone, an address that no rule matches is refused; with black rules, with
		// or without white ones, it is let through.
		RuleBasedIpFilter ipFilterRuleHandler = new RuleBasedIpFilter(cWhites == null || cWhites.isEmpty() || (cBlacks != null && !cBlacks.isEmpty()), cList);
		// Netty checks the rules in array order and the first match decides, so the loopback and
		// host entries and any white rule take precedence over a black rule covering the same
		// address.
		channelPipeline.addLast(ipFilterRuleHandler);
	}

	/**
	 * Synchronized on the instance so each caller gets a distinct ID. IDs count up from 0, and
	 * after MAX_VALUE - 1 is handed out the counter returns to 0. The client can be found through
	 * findClientByConnectID at once, but it joins message processing only on the next
	 * ProcessAllClientMessage.
	 */
	synchronized int OnClientConnected(IServerServiceInterface client) {
		int nID = m_dwConnectID++;
		if (m_dwConnectID >= Integer.MAX_VALUE) {
			m_dwConnectID = 0;
		}
		m_Clients.put(nID, client);
		synchronized (m_toAddClientLists) {
			m_toAddClientLists.add(client);
		}
		return nID;
	}

	/**
	 * The cast is unchecked, so a caller asking for the wrong subtype fails only when it reads an
	 * element. The output list is cleared first and then filled under the run list's lock.
	 */
	@SuppressWarnings("unchecked")
	protected <Type extends CClientServiceBase> void GetClientList(
			List<Type> cOutList) {
		cOutList.clear();
		synchronized (m_ClientLists) {
			for (IServerServiceInterface client : m_ClientLists) {
				cOutList.add((Type) client.getClienService());
			}
		}
	}

	public CClientServiceBase findClientByConnectID(int nConnectID) {
		IServerServiceInterface cClient = m_Clients.get(nConnectID);
		if (cClient == null) {
			return null;
		}
		return cClient.getClienService();
	}

	/**
	 * The connect-ID lookup forgets the client at once; its removal from the run list, with the
	 * onRemoveFromServerProcessQueue call, waits for the next pass.
	 */
	void OnClientDisconnect(IServerServiceInterface client) {
		m_Clients.remove(client.GetConnectID());
		synchronized (m_toRemoveClientLists) {
			m_toRemoveClientLists.add(client);
		}
	}

	/**
	 * Queues the client's handle for removal from the run list without touching the connect-ID
	 * map, so findClientByConnectID still returns it. Returns false for null input, for no handle,
	 * or for a handle with no client service.
	 */
	public boolean RemoveClientRunQueue(CClientServiceBase cClient) {
		if (cClient==null)
			return false;
		IServerServiceInterface cHandle = cClient.getNetServiceHandle();
		if (cHandle!=null && cHandle.getClienService()!=null) {
			synchronized (m_toRemoveClientLists) {
				m_toRemoveClientLists.add(cHandle);
			}
			return true;
		}
		return false;
	}

	/**
	 * Additions are applied before removals, so a client that connected and disconnected between
	 * two passes is added and then removed within the same call, before any processing. Locks are
	 * taken as the remove queue first and the run list second.
	 */
	public void ProcessAllClientMessage(long lNowMS) {
		// 获取新Client
		synchronized (m_toAddClientLists) {
			for (IServerServiceInterface cClient : m_toAddClientLists) {
				m_ClientLists.add(cClient);
			}
			m_toAddClientLists.clear();
		}
		synchronized (m_toRemoveClientLists) {
			synchronized (m_ClientLists) {
				for (IServerServiceInterface cClient : m_toRemoveClientLists) {
					final CClientServiceBase c = cClient.getClienService();
					if (c != null) {
						c.onRemoveFromServerProcessQueue();
					}
					m_ClientLists.remove(cClient);
				}
				m_toRemoveClientLists.clear();
			}
		}
		// 处理Client消息
		synchronized (m_ClientLists) {
			// Each client handles its pending messages while the run list is locked, so
			// GetClientList callers wait until the pass ends.
			for (IServerServiceInterface client : m_ClientLists) {
				client.ProcessAllMessage(lNowMS);
			}
		}
	}

	protected abstract void OnLoadServerConfig(String szKeyName, org.w3c.dom.Element value);

	public abstract CClientServiceBase allowNewClientService(MessageBaseProto.CLIENT_TYPE eType);

	public abstract void recyNewClientService(CClientServiceBase cClient);

	/**
	 * Keys match exactly and case-sensitively, and unknown keys go to the subclass. Boolean values
	 * follow Boolean.parseBoolean, so anything but "true" in any case means false. Numeric values
	 * use Integer.parseInt, and outside xmldict_debug a NumberFormatException ends LoadSetFile and
	 * fails the setting file.
	 */
	private void LoadServerConfig(String szKeyName, org.w3c.dom.Element value) {
		switch (szKeyName) {
		case "net_log": {
			String szValue = value.getAttribute("value");
			// A net_log value of "true" keeps Netty logging open; anything else closes it.
			this.m_bCloseNettyLog = !Boolean.parseBoolean(szValue);
			return;
		}
		case "debug": {
			// The isDebug system property, when present, wins over the file value.
			String szValue = java.lang.System.getProperty("isDebug");
			if (szValue != null) {
				m_bShowDebugMsg = szValue.equals("true");
				return;
			}
			szValue = value.getAttribute("value");
			m_bShowDebugMsg = Boolean.parseBoolean(szValue);
			return;
		}
		case "tracestack": {
			String szValue = value.getAttribute("value");
			boolean b = Boolean.parseBoolean(szValue);
			CommonTools.EnableExceptionStackTrace(b);
			return;
		}
		case "xmldict_debug": {
			String szValue = value.getAttribute("value");
			try {
				// A number sets the level directly, with negative numbers ignored; a non-number is
				// read as a boolean, mapping true to 1 and false to 0.
				int nLevel = Integer.parseInt(szValue);
				if (nLevel >= 0) {
					CDictLoader.setDebugInfoLevel(nLevel);
				}
				return;
			} catch (NumberFormatException e) {
				try {
					boolean b = Boolean.parseBoolean(szValue);
					CDictLoader.setDebugInfoLevel(b ? 1 : 0);
					return;
				} catch (NumberFormatException e1) {
					return;
				}
			}
		}
		case "HotLoader": {
			s_szHotLoaderJar = value.getAttribute("value");
			return;
		}
		case "netwarning": {
			String szValue = value.getAttribute("value");
			m_bShowNetWarning = Boolean.parseBoolean(szValue);
			return;
		}
		case "netbufsize": {
			String szValue = value.getAttribute("value");
			m_nNetBuffSize = Integer.parseInt(szValue);
			return;
		}
		case "actNetSample": {
			String szValue = value.getAttribute("value");
			m_bNetSampler = Boolean.parseBoolean(szValue);
			return;
		}
		case "MaxNetMsgCountPerSec": {
			String szValue = value.getAttribute("value");
			m_nMaxNetMsgCountPerSecond = Integer.parseInt(szValue);
			return;
		}
		case "MaxNetMsgSizePerSec": {
			String szValue = value.getAttribute("value");
			m_nMaxNetMsgSizePerSecond = Integer.parseInt(szValue);
			return;
		}
		case "UnionSendSize": {
			String szValue = value.getAttribute("value");
			m_nUnionSendSize = Integer.parseInt(szValue);
			return;
		}
		case "UnionSendTime": {
			String szValue = value.getAttribute("value");
			m_nUnionSendTime = Integer.parseInt(szValue);
			return;
		}
		case "NetInterval": {
			String szValue = value.getAttribute("value");
			m_nNetInterval = Integer.parseInt(szValue);
			return;
		}
		case "realFileFirst": {
			String szValue = value.getAttribute("value");
			CPackageBase.setUseRealFileFirst(Boolean.parseBoolean(szValue));
			return;
		}			
		case "HeartBeatInterval": {
			String szValue = value.getAttribute("value");
			// Seconds in the file become milliseconds in memory, so 30 becomes 30000. Zero or less
			// switches heartbeats off and keeps the old interval.
			int v = Integer.parseInt(szValue);
			if (v <= 0) {
				m_bisActHeartBeat = false;
				return;
			}else {
				m_nHeartBeatInterval = v * 1000;
				return;
			}
		}
		case "WebSocketHeaders": {
			WebSocketMsgDecode.SetUserHeader(value.getAttribute("value"));
			return;
		}
		default: {
			OnLoadServerConfig(szKeyName, value);
			return;
		}
		}
	}

	private HashMap<String, CConsoleCommandHandle> m_CommandHandler = new HashMap<String, CConsoleCommandHandle>();

	/**
	 * Names are stored lower-cased, and a second registration under the same name replaces the
	 * first.
	 */
	public void registerCommandHandle(String szCommandName, IConsoleCommandHandler handler,
			String szComment, Class<?>... ParamDefine) {
		CConsoleCommandHandle param = new CConsoleCommandHandle(handler, szComment, ParamDefine);
		m_CommandHandler.put(szCommandName.toLowerCase(), param);
	}

	/**
	 * The command name is the text before the first "(", or the whole line. Parameters between "("
	 * and the next ")", or the end of the line, are split on commas with empty pieces dropped. For
	 * example, "kick(12,,34)" calls the handler with "12" and "34", and "kick" calls it with no
	 * arguments.
	 */
	void OnProcessConsoleCommand(String szInputString) {
		String szCommand;
		int nSeparate = szInputString.indexOf('(');
		if (nSeparate == -1) {
			szCommand = szInputString;
		} else {
			szCommand = szInputString.substring(0, nSeparate);
		}
		// The lookup is exact, so it relies on the input already being lower case, as
		// ProcessConsoleCommandInput makes it.
		CConsoleCommandHandle cHandler = m_CommandHandler.get(szCommand);
		if (cHandler == null) {
			System.out.print("Invalid command:" + szCommand + "\n>>");
			return;
		}
		// The parameters stand between '(' and ')'; a bare command has none.
		int nEnd = szInputString.indexOf(')', nSeparate);
		if (nEnd == -1) {
			nEnd = szInputString.length();
		}
		String szParam = nSeparate == -1 ? "" : szInputString.substring(nSeparate + 1, nEnd);
		ArrayList<String> cParams = new ArrayList<String>();
		String szKey;
		int nStart = 0;
		while ((nSeparate = szParam.indexOf(',', nStart)) != -1) {
			szKey = szParam.substring(nStart, nSeparate);
			if (szKey != null && szKey.length() > 0) {
				cParams.add(szKey);
			}
			nStart = nSeparate + 1;
		}
		szKey = szParam.substring(nStart, szParam.length());
		if (szKey != null && szKey.length() > 0) {
			cParams.add(szKey);
		}
		int nCount = cParams.size();
		if (nCount > 0) {
			String[] szParams = new String[nCount];
			cParams.toArray(szParams);
			cHandler.m_Handler.ProcessComand(szParams);
		} else {
			cHandler.m_Handler.ProcessComand();
		}
	}

	/**
	 * quit is printed by hand because the input loop handles it itself and it is never registered.
	 */
	private void PrintHelp() {
		System.out.print("quit --- quit server\n");
		for (Map.Entry<String, CConsoleCommandHandle> it : m_CommandHandler.entrySet()) {
			CConsoleCommandHandle handle = it.getValue();
			System.out.print(
					String.format("%s%s --- %s ...\n", it.getKey(), handle.m_szParam, handle.m_szComment));
		}
	}

	/**
	 * Clearing the flag lets the polling loop in ProcessConsoleCommandInput end at its next check;
	 * IOExceptions from reset or close are ignored.
	 */
	protected void CloseCmdInput() {
		m_bCommanderThread = false;
		if (m_CmdInStream != null) {
			try {
				java.lang.System.in.reset();
				m_CmdInStream.close();
			} catch (IOException e) {
			}
			m_CmdInStream = null;
		}
	}

	/**
	 * Polls System.in every 300 ms with ready() rather than blocking in readLine, so CloseCmdInput
	 * can stop the loop. Whole lines are lower-cased, parameters included. quit asks for
	 * confirmation: a following "y" releases the server and exits the process, and any other
	 * non-empty line cancels. Exceptions from a command are logged and the loop carries on.
	 */
	protected void ProcessConsoleCommandInput() {
		boolean bRun = true;
		boolean bWaitQuitComfig = false;
		try {
			m_CmdInStream = new InputStreamReader(java.lang.System.in, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			CommonTools.OutputException(e1, getLogger());
		}
		java.io.BufferedReader br = new java.io.BufferedReader(m_CmdInStream, 128);
		System.out.print(">>");
		while (bRun && m_bCommanderThread) {
			try {
				if (br.ready()) {
					String szLine = br.readLine();
					if (szLine.length() == 0) {
						Thread.sleep(300);
						continue;
					} else {
						szLine = szLine.toLowerCase();
						if (bWaitQuitComfig) {
							if (szLine.equals("y")) {
								this.Release();
								System.out.print("server:quited!!!\n");
								java.lang.System.exit(0);
							}
							bWaitQuitComfig = false;
							continue;
						}
						if (szLine.equals("quit")) {
							bWaitQuitComfig = true;
							System.out.print("system:press Y to quit...\n>>?");
							continue;
						}
						OnProcessConsoleCommand(szLine);
					}
				} else {
					Thread.sleep(300);
				}
			} catch (Exception e) {
				CommonTools.OutputException(e, getLogger());
			}
		}
		logger.info("The command thread exit!");
	}

}
