/*
 * Queues pushed messages and dispatches them, on each ProcessAllMessage call, to handler methods
 * of a parent object. Methods marked with MsgCmdMark are collected into a static map keyed by
 * class name and message ID. Pushes go into a writer list under a lock, and ProcessAllMessage
 * drains the reader list and then swaps the two lists. A queued protobuf message is first offered
 * to a direct processor and is then split into ID/byte entries. Each entry goes either to a
 * pending reply callback registered per package or to the parent's reflected handler.
 */
package msg;

import base.CClassLoader;
import base.CommonTools;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import dict.CDictLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.CProtoBufContext;
import net.CProtoBufMsgProcesser;
import net.MessageHeaderProto;
import net.ServerServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//消息分发器
public class CMessageHandler<Type> {
    private final static Logger logger = LoggerFactory.getLogger(CMessageHandler.class);

    /**
     * Object whose methods are invoked reflectively and whose runtime class name selects the
     * handler map; while it is null every dispatch returns early.
     */
    private Object m_cParent = null;
    private List<CMsgItem> m_cMsgList = new ArrayList<CMsgItem>();
    private List<CMsgItem> m_cMsgList2 = new ArrayList<CMsgItem>();
    /**
     * The reader starts as the first list and the writer as the second; FlipMessage swaps these
     * two references, so pushes fill one list while ProcessAllMessage drains the other.
     */
    private List<CMsgItem> m_cMsgReader = m_cMsgList;
    private List<CMsgItem> m_cMsgWriter = m_cMsgList2;
    /**
     * Guards pushes into the writer list, the swap and Release; the reader list is read without
     * it.
     */
    private Object m_MsgLock = new Object();

    /**
     * Shared by all instances: runtime class name, then message ID, then handler method, filled by
     * registerMessageProcesser.
     */
    private static HashMap<String, HashMap<Integer, Method>> m_MessageMap = new HashMap<String, HashMap<Integer, Method>>();
    /**
     * Pool of queue items, shared by all instances and locked on itself by popFreeMsg and RecyMsg.
     */
    private static LinkedList<CMsgItem> m_cMsgCache = new LinkedList<CMsgItem>();

    /**
     * Pending reply callbacks, keyed first by package name (the class name up to its first dot)
     * and then by "preMessageID_serial".
     */
    private static ConcurrentHashMap<String, ConcurrentHashMap<String, CMsgCallback>> m_cCallbackMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, CMsgCallback>>();

    public void setParent(Object cParent) {
        m_cParent = cParent;
    }

    public Object getParent() {
        return m_cParent;
    }

    public CMessageHandler(Object cParent) {
        m_cParent = cParent;
    }

    /**
     * A null model throws inside getName; the catch reports that as not registered.
     */
    boolean isRegisterMsgHandler(Class<?> model) {
        try {
            return m_MessageMap.containsKey(model.getName());
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Once the parent is dropped, every later dispatch returns at once; the lists are cleared
     * under the lock so that a concurrent push cannot interleave.
     */
    public void Release() {
        m_cParent = null;
        synchronized (m_MsgLock) {
            m_cMsgList.clear();
            m_cMsgList2.clear();
        }
    }

    /**
     * Called at the end of ProcessAllMessage. Example: A and B pushed before the first call land
     * in the writer; that call finds the reader empty and swaps, so A and B are handled by the
     * second call.
     */
    private void FlipMessage() {
        synchronized (m_MsgLock) {
            List<CMsgItem> l = m_cMsgWriter;
            m_cMsgWriter = m_cMsgReader;
            m_cMsgReader = l;
        }
    }

    /**
     * Looks up the parent's exact runtime class name, so a subclass that was not itself registered
     * finds nothing and gets null.
     */
    protected Method getMessageHandler(int nMsgID) {
        if (m_cParent == null) return null;
        String szClassName;
        HashMap<Integer, Method> cMsgMap;
        szClassName = m_cParent.getClass().getName();
        cMsgMap = m_MessageMap.get(szClassName);
        if (cMsgMap == null) return null;

        return cMsgMap.get(nMsgID);
    }

    /**
     * Dispatches under a caller-supplied ID without unpacking: the handler is invoked with (ID,
     * message, context), so it must take exactly three parameters. Reflection errors and
     * exceptions from the handler are logged, not rethrown.
     */
    protected void OnProcessOneMessage(int nMsgID, Type cMsg, Object cContext) {
        if (!(cMsg instanceof Message) || m_cParent == null)
            return;
        Object cInstance = m_cParent;
        String szClassName;
        HashMap<Integer, Method> cMsgMap;
        Method cFunc;
        szClassName = m_cParent.getClass().getName();
        cMsgMap = m_MessageMap.get(szClassName);
        if (cMsgMap == null) return;

        cFunc = cMsgMap.get(nMsgID);
        if (cFunc != null) {
            try {
                cFunc.invoke(cInstance, nMsgID, cMsg, cContext);
            } catch (Exception e) {
                if (m_cParent != null)
                    szClassName = m_cParent.getClass().getSimpleName();
                else
                    szClassName = this.getClass().getSimpleName();
                Throwable c = e.getCause();
                ServerServiceBase.getLogger().warn("[{}]msg(id:{}) process failed!(err:{},cause:{})\n", szClassName, nMsgID, e.getMessage(), c != null ? c.getLocalizedMessage() : null);
                CommonTools.OutputImportantException(e, ServerServiceBase.getLogger());
            }
        } else {
            // A missing handler is reported only in debug mode, and the message is dropped.
            if (m_cParent != null)
                szClassName = m_cParent.getClass().getSimpleName();
            else
                szClassName = this.getClass().getSimpleName();
            if (ServerServiceBase.isDebug())
                ServerServiceBase.getLogger().warn("[{}]there is miss msg(id:{}) processer!\n", szClassName, nMsgID);
        }
    }

    //负责单一消息的处理，可能是直接的protobuf消息，或者多重头消息
    @SuppressWarnings("unchecked")
    public void OnProcessOneMessage(Type cMsg, Object cContext) {
        // Handlers reached here are invoked with (ID, bytes, extra) or, when cContext is non-null,
        // with (ID, bytes, extra, cContext), so their parameter count must match how messages are
        // pushed.
        if (!(cMsg instanceof Message) || m_cParent == null) return; //不是protobuf基类消息

        String szPackageName = "";
        String szClassName;
        szClassName = m_cParent != null ? m_cParent.getClass().getName() : this.getClass().getName();
        // The package key is the class name up to its first dot; for example, "game.logic.Player"
        // gives "game". It must match the szPackageName given to registerMessageCallback.
        int idx = szClassName.indexOf('.');
        if (idx != -1)
            szPackageName = szClassName.substring(0, idx);
        ConcurrentHashMap<String, CMsgCallback> cCallbackMap = m_cCallbackMap.get(szPackageName);

        Message m = (Message) cMsg;
        Object cInstance = m_cParent;
        CProtoBufContext context = null;
        HashMap<Integer, Method> cMsgMap;
        Method cFunc;
        szClassName = m_cParent.getClass().getName();
        cMsgMap = m_MessageMap.get(szClassName);
        if (cMsgMap == null) return;
        List<CProtoBufContext> cMsgContexts = new ArrayList<CProtoBufContext>();

        CMsgResponseContext cResContext = null;
        int nPreMessageID = -1;
        boolean bAnswer = false;
        boolean bStart = false;
        // A response context is built only for a header that has a serial, with both serial and
        // message ID other than -1. A present pre-message ID marks a reply, otherwise a request.
        // Otherwise both flags stay false and cResContext stays null.
        if (m instanceof MessageHeaderProto.MsgHeader) {
            MessageHeaderProto.MsgHeader h = (MessageHeaderProto.MsgHeader) m;
            if (h.hasDwMessageSerial()) { //有序号信息
                int nMessageSerial = h.getDwMessageSerial();
                int nMessageID = -1;
                int nContinue = 0;
                if (h.hasDwPreMessageID())//序号信息的前导消息，如果为-1，表示请求；否则表示应答
                    nPreMessageID = h.getDwPreMessageID();
                if (h.hasDwMessageID())//当前消息ID
                    nMessageID = h.getDwMessageID();
                if (h.hasDwTravelCnt())//消息传递次数
                    nContinue = h.getDwTravelCnt();
                if (nMessageSerial != -1 && nMessageID != -1) {
                    cResContext = new CMsgResponseContext();
                    cResContext.nMessageID = nMessageID;
                    cResContext.nMessageSerial = nMessageSerial;
                    if (nContinue > 0)
                        cResContext.nContinue = nContinue;
                    if (nPreMessageID != -1)
                        bAnswer = true;
                    else
                        bStart = true;
                }
            }
        }

        try {
            // Fills cMsgContexts with the entries this message carries; each entry supplies the
            // m_nMsg and m_Bytes dispatched below.
            CProtoBufMsgProcesser.IdentityMessage(m, cMsgContexts); //获取到原始报文

            int n = cMsgContexts.size();
            for (int l = 0; l < n; ++l) {
                context = cMsgContexts.get(l);
                cFunc = null;
                IMessageProcesser<ByteString> cHandler = null;
                Object cCallbackContext = null;

                // Only the entry whose ID equals the header's message ID is matched to a callback;
                // the flags changed here carry over to later entries of the same message.
                if (bAnswer && context.m_nMsg == cResContext.nMessageID) { //是应答消息并且确实应该在这里处理
                    // For example, pre-message ID 1001 and serial 7 give "1001_7", matching the
                    // szKey passed to registerMessageCallback.
                    String szKey = new StringBuilder().append(nPreMessageID).append("_").append(cResContext.nMessageSerial).toString();
                    CMsgCallback callback = null;
                    if (cCallbackMap != null) {
                        callback = cCallbackMap.get(szKey);
                        // Removed on first lookup, so a second reply with the same key finds
                        // nothing and is treated as a request.
                        if (callback != null)
                            cCallbackMap.remove(szKey);
                    }
                    // A reply with no registration, or more than 10000 ms after registration, is
                    // handled as a fresh request carrying cResContext.
                    if (callback == null || callback.isTimeout()) { //是否超时？
                        bAnswer = false;        //清除应答标志
                        bStart = true;            //强制看做是请求消息
                    } else {
                        cHandler = (IMessageProcesser<ByteString>) callback.cHandler;
                        cCallbackContext = callback.m_cContext;
                        callback.cHandler = null;
                        callback.m_cContext = null;
                    }
                }

                // No callback was taken, so the parent's handler for this entry's ID is used.
                // Requests get cResContext as the extra argument; other messages get
                // cCallbackContext, which is always null in this branch.
                if (cHandler == null) {
                    cFunc = cMsgMap.get(context.m_nMsg);
                    if (cFunc != null) {
                        if (bStart) {
                            if (cContext != null)
                                cFunc.invoke(cInstance, context.m_nMsg, context.m_Bytes, cResContext, cContext);
                            else
                                cFunc.invoke(cInstance, context.m_nMsg, context.m_Bytes, cResContext);
                        } else {
                            if (cContext != null)
                                cFunc.invoke(cInstance, context.m_nMsg, context.m_Bytes, cCallbackContext, cContext);
                            else
                                cFunc.invoke(cInstance, context.m_nMsg, context.m_Bytes, cCallbackContext);
                        }
                    } else {
                        if (m_cParent != null)
                            szClassName = m_cParent.getClass().getSimpleName();
                        else
                            szClassName = this.getClass().getSimpleName();
                        if (ServerServiceBase.isDebug())
                            ServerServiceBase.getLogger().warn("[{}]there is miss msg(id:{}) processer!\n", szClassName, context.m_nMsg);
                    }
                } else {
                    // A taken callback also receives the parent, followed by its stored context.
                    if (bStart) cHandler.ProcessOneMessage(context.m_nMsg, context.m_Bytes, m_cParent, cResContext);
                    else cHandler.ProcessOneMessage(context.m_nMsg, context.m_Bytes, m_cParent, cCallbackContext);
                }

                context.m_Bytes = null;
                context = null;
            }//for
        } catch (Exception e) {
            // An exception from any entry ends the loop, so later entries of the same message are
            // not dispatched; the failing entry's ID is logged when known.
            if (context != null) {
                if (m_cParent != null)
                    szClassName = m_cParent.getClass().getSimpleName();
                else
                    szClassName = this.getClass().getSimpleName();
                Throwable c = e.getCause();
                ServerServiceBase.getLogger().warn("[{}]msg(id:{}) process failed!(err:{},cause:{})\n", szClassName, context.m_nMsg, e.getMessage(), c != null ? c.getLocalizedMessage() : null);
            }
            CommonTools.OutputImportantException(e, ServerServiceBase.getLogger());
        }
    }

    /**
     * Returns false when proc throws, so ProcessAllMessage falls back to regular dispatch;
     * cContext is not passed to proc.
     */
    protected boolean OnProcessOneMessageDirectly(int nMsgID, Message cMsg, IProcessMessageDirectly<Message> proc, Object cContext) {
        try {
            return proc.ProcessOneMessage(nMsgID, cMsg);
        } catch (Exception e) {
            ServerServiceBase.getLogger().warn("msg(id:{}) process failed!(err:{})\n", nMsgID, e.getMessage());
            CommonTools.OutputImportantException(e, ServerServiceBase.getLogger());
            return false;
        }
    }

    //负责单一消息的处理，可能是直接的protobuf消息，或者多重头消息
    public boolean OnProcessOneMessageDirectly(Type cMsg, IProcessMessageDirectly<Message> proc, Object cContext) {
        // Returning true here, and after an exception below, tells ProcessAllMessage that the
        // message needs no regular handling.
        if (!(cMsg instanceof Message)) return true; //不是protobuf基类消息

        Message m = (Message) cMsg;
        CProtoBufContext context = null;
        List<CProtoBufContext> cMsgContexts = new ArrayList<CProtoBufContext>();
        try {
            CProtoBufMsgProcesser.IdentityMessage(m, cMsgContexts);
            boolean bRet = false;
            int n = cMsgContexts.size();
            // Only the first entry's ID is offered, together with the whole outer message. With no
            // entries the result is false and the message goes to regular dispatch.
            if (n > 0) {
                context = cMsgContexts.get(0);
                bRet = proc.ProcessOneMessage(context.m_nMsg, m);
            }
            cMsgContexts.clear();
            return bRet;
        } catch (Exception e) {
            if (context != null) {
                String szClassName;
                if (m_cParent != null)
                    szClassName = m_cParent.getClass().getSimpleName();
                else
                    szClassName = this.getClass().getSimpleName();
                ServerServiceBase.getLogger().warn("[{}]msg(id:{}) process failed!(err:{})\n", szClassName, context.m_nMsg, e.getMessage());
            }
            CommonTools.OutputImportantException(e, ServerServiceBase.getLogger());
            cMsgContexts.clear();
            return true;
        }

    }

    @SuppressWarnings("unchecked")
    public void ProcessAllMessage(IProcessMessageDirectly<Message> proc) {

        // Read without the lock; pushes touch only the writer list until FlipMessage runs at the
        // end, after this batch is cleared.
        List<CMsgItem> l = m_cMsgReader;
        try {
            int n = l.size();
            if (n > 0) {
                CMsgItem m;
                Type cMsg;
                Object c;
                int nMsg;

                if (proc != null) {
                    for (int i = 0; i < n; ++i) {
                        // Stops early if the list shrank during the loop, for example when Release
                        // clears it.
                        if (i >= l.size()) {
                            if (ServerServiceBase.isDebug())
                                logger.error("the index of message is overrlow when msg is processing!!");
                            break;
                        }

                        m = l.get(i);
                        cMsg = (Type) m.m_cMsg;
                        c = m.m_cContext;
                        nMsg = m.m_nMsg;
                        // RecyMsg resets the item's fields, so message, context and ID are copied
                        // out first.
                        RecyMsg(m);

                        // Items pushed without an ID are unpacked before being offered to proc.
                        // Items with an ID are offered under that ID, or skipped if they are not
                        // protobuf messages. Either fallback uses the unpacking overload.
                        if (nMsg == -1) {
                            if (!OnProcessOneMessageDirectly(cMsg, proc, c))
                                OnProcessOneMessage(cMsg, c);
                        } else if (cMsg instanceof Message) {
                            if (!OnProcessOneMessageDirectly(nMsg, (Message) cMsg, proc, c))
                                OnProcessOneMessage(cMsg, c); //未被直接处理的消息，交给常规处理
                        }
                    }
                } else {
                    // Without proc, every item goes to the unpacking overload, and any explicit ID
                    // is ignored.
                    for (int i = 0; i < n; ++i) {
                        if (i >= l.size()) {
                            if (ServerServiceBase.isDebug())
                                logger.error("the index of message is overrlow when msg is processing!!");
                            break;
                        }

                        m = l.get(i);
                        cMsg = (Type) m.m_cMsg;
                        c = m.m_cContext;
                        RecyMsg(m);
                        OnProcessOneMessage(cMsg, c);
                    }
                }
                // Cleared before the swap so that the list handed to writers starts empty.
                l.clear();
            }
            FlipMessage();
        } catch (Exception e) {
            CommonTools.OutputException(e, ServerServiceBase.getLogger());
        }
    }

    /**
     * ID -1 marks the item for unpacking in ProcessAllMessage.
     */
    public void PushNewMessage(Type cMsg, Object cContext) {
        CMsgItem m = popFreeMsg();
        m.m_nMsg = -1;
        m.m_cMsg = cMsg;
        m.m_cContext = cContext;
        synchronized (m_MsgLock) {
            m_cMsgWriter.add(m);
        }
    }

    /**
     * ProcessAllMessage uses the explicit ID only when a proc is given.
     */
    public void PushNewMessage(int nMsgID, Type cMsg, Object cContext) {
        CMsgItem m = popFreeMsg();
        m.m_nMsg = nMsgID;
        m.m_cMsg = cMsg;
        m.m_cContext = cContext;
        synchronized (m_MsgLock) {
            m_cMsgWriter.add(m);
        }
    }

    //功能：注册szPackage下所有消息处理类的消息处理函数
    public static void AutoRegisterAllMessageHandler(String szPackage) {
        // Only classes carrying MsgHandlerMark are scanned. Every MsgCmdMark method of the class
        // and its superclasses, stopping before Object or CDictLoader, is registered under the
        // annotated class's own name. Subclass methods are registered first, so a superclass
        // method with the same ID replaces them.
        List<Class<?>> list = CClassLoader.getClasses(szPackage);
        Iterator<Class<?>> it = list.iterator();
        while (it.hasNext()) {
            Class<?> c = it.next();
            MsgHandlerMark m = c.getAnnotation(MsgHandlerMark.class);
            if (m == null) continue;

            try {
                Class<?> cc = c;
                while (cc != Object.class && cc != CDictLoader.class) {
                    for (Method f : cc.getDeclaredMethods()) {
                        MsgCmdMark mp = f.getAnnotation(MsgCmdMark.class);
                        if (mp != null) {
                            registerMessageProcesser(c, mp.value(), f);
                        }
                    }
                    cc = cc.getSuperclass();
                }
            } catch (Exception e) {
                // A failure skips the rest of this class only; the other classes are still
                // scanned.
                CommonTools.OutputException(e, ServerServiceBase.getLogger());
            }
        }
    }

    /**
     * setAccessible lets private handler methods be invoked; a second registration for the same
     * class and ID replaces the first.
     */
    public static boolean registerMessageProcesser(Class<?> model, int nMsgID, Method processer) {
        if (processer == null) return false;

        String szClassName = model.getName();

        HashMap<Integer, Method> cMsgMap = m_MessageMap.get(szClassName);
        processer.setAccessible(true);
        if (cMsgMap == null) {
            cMsgMap = new HashMap<Integer, Method>();
            m_MessageMap.put(szClassName, cMsgMap);
        }
        cMsgMap.put(nMsgID, processer);
        return true;
    }

    //说明：按包名注册应答消息的回调，超时后到达的应答按请求消息处理
    public static void registerMessageCallback(String szKey, IMessageProcesser<?> cHandler, Object cContext, String szPackageName) {
        // The registration time starts the 10000 ms window checked by isTimeout. szKey must have
        // the form preMessageID_serial, and szPackageName must be the first segment of the
        // parent's class name.
        CMsgCallback c = new CMsgCallback();
        c.cHandler = cHandler;
        c.m_lTime = System.currentTimeMillis();
        c.m_cContext = cContext;
        // One map per package, even when two threads register its first callbacks at once.
        ConcurrentHashMap<String, CMsgCallback> map = m_cCallbackMap.computeIfAbsent(szPackageName, k -> new ConcurrentHashMap<String, CMsgCallback>());
        map.put(szKey, c);
    }

    /**
     * Returns a cached item when there is one, otherwise a new one.
     */
    private static CMsgItem popFreeMsg() {
        synchronized (m_cMsgCache) {
            if (m_cMsgCache.size() == 0) {
                return new CMsgItem();
            }
            CMsgItem m = m_cMsgCache.pop();
            m.bRecy = false;
            return m;
        }
    }

    private static void RecyMsg(CMsgItem msgItem) {
        if (msgItem == null) return;
        msgItem.Release();
        synchronized (m_cMsgCache) {
            msgItem.bRecy = false;
            boolean bRecy = false;
            if (bRecy) {
                msgItem.bRecy = true;
                m_cMsgCache.push(msgItem);
            }
        }
    }

    /**
     * A registered reply handler together with its context and registration time.
     */
    static final class CMsgCallback {
        public IMessageProcesser<?> cHandler = null;        //绑定的处理函数
        public long m_lTime = 0;
        public Object m_cContext = null;

        //描述：处理是否超时
        public boolean isTimeout() {
            // Expires strictly after 10000 ms; for example, an item registered at 50000 expires
            // from 60001.
            if (System.currentTimeMillis() > (m_lTime + 10000))
                return true;
            return false;
        }
    }

    /**
     * One queued message; an m_nMsg of -1 means no explicit ID was given.
     */
    static class CMsgItem {
        int m_nMsg = -1;
        Object m_cMsg = null;
        Object m_cContext = null;
        boolean bRecy = false;

        CMsgItem() {

        }

        void Release() {
            m_nMsg = -1;
            m_cMsg = null;
            m_cContext = null;
        }
    }

    //请求/应答消息的序号上下文
    public static final class CMsgResponseContext {
        /**
         * Built from the header of a request or a timed-out reply and passed as the extra handler
         * argument; nContinue stays 0 unless the header's travel count is positive.
         */
        public int nMessageID = -1;
        public int nMessageSerial = -1;
        public int nContinue = 0;
    }
}
