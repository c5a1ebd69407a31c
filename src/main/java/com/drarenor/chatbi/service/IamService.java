/*
 * Forwards user, tenant and chat history requests to the injected IamServiceInvoker. Most methods
 * take the token from the caller, but getTenants reads it from the user stored in UserThreadLocal,
 * so it works only on a thread where that user was set. History calls pass the router key, the
 * session or conversation id and asaCode through unchanged.
 */
package com.drarenor.chatbi.service;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.chatbi.beans.SysUserInfo;
import com.drarenor.chatbi.beans.vos.iam.Role;
import com.drarenor.chatbi.beans.vos.iam.TenantVo;
import com.drarenor.chatbi.common.IamServiceInvoker;
import com.drarenor.chatbi.common.UserThreadLocal;
import com.drarenor.chatbi.common.exception.BussinessException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @description: 统一登入接口封装
 */
@Service("IamService")
public class IamService {

    @Autowired
    private IamServiceInvoker iamServiceInvoker;

    /**
     * These values are bound from tbb and iam properties when the bean is created; none has a
     * default, so a missing key stops the bean from being built.
     */
    @Value("${tbb.user}")
    private String user;
    @Value("${tbb.password}")
    private String password;
    @Value("${tbb.pro-user}")
    private String proUser;
    @Value("${tbb.pro-password}")
    private String proPassword;
    @Value("${iam.url}")
    private String iamUrl;
    @Value("${iam.pro-url}")
    private String iamProUrl;
    @Value("${iam.url-login}")
    private String loginUrl;
    @Value("${iam.app-id}")
    private String appId;

    /**
     * 獲取用戶权限
     * @return 用戶權限信息
     * @throws Exception 异常
     */
    public Role getIamUserInfo(String token) throws Exception {
         // The token is forwarded exactly as given, with nothing added to it.
         String bearerToken =  token;

         return iamServiceInvoker.iamUserPermissionInfo(bearerToken);
    }

    public List<TenantVo> getTenants() throws Exception {
        // If UserThreadLocal.get() returns null, this line throws before the invoker is called.
        SysUserInfo sysUserInfo = UserThreadLocal.get();
        return iamServiceInvoker.tenants(sysUserInfo.getTbbToken());
    }

    public JSONObject changeTenant(String tenantId) throws BussinessException {
        return iamServiceInvoker.changeTenant(tenantId);
    }

    public List<JSONObject> getUserHistoryMessage(String token, String routerKey, String sessionId,String asaCode) throws Exception {
        return iamServiceInvoker.getUserHistoryMessage(token,routerKey,sessionId,asaCode);
    }
    public List<JSONObject> getLastedUserHistoryMessage(String token, String routerKey, String sessionId,String asaCode) throws Exception {
        return iamServiceInvoker.getLastedUserHistoryMessage(token,routerKey,sessionId,asaCode);
    }
    /**
     * Returns a single JSON object for the given conversation, message and section ids, where the
     * V1 variants return lists.
     */
    public JSONObject getLastedUserHistoryMessageV2(
            String token,
            String routerKey,
            String conversationId,
            String asaCode,
            String messageId,
            String sectionId
    ) throws Exception {
        return iamServiceInvoker.getLastedUserHistoryMessageV2(token,routerKey,conversationId,asaCode,messageId,sectionId);
    }

    /**
     * The count is forwarded with the message and section ids to
     * getLastedUserHistoryMessageV2WithCount, and the result is a list.
     */
    public List<JSONObject> getUserHistoryMessageV2WithCount(
            String token, 
            String routerKey, 
            String conversationId, 
            String asaCode, 
            String messageId, 
            String sectionId,
            int count
    ) throws Exception {
        return iamServiceInvoker.getLastedUserHistoryMessageV2WithCount(token,routerKey,conversationId,asaCode,messageId,sectionId,count);
    }
}
