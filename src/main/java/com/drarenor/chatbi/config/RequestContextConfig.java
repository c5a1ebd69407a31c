package com.drarenor.chatbi.config;

import com.drarenor.chatbi.beans.SysUserInfo;
import com.drarenor.chatbi.beans.vos.iam.Role;
import com.drarenor.chatbi.common.UserThreadLocal;
import com.drarenor.chatbi.reasoning.pipeline.Pipeline;
import com.drarenor.chatbi.service.IamService;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Fills the per-request context before each controller call: Pipeline's token, router key, message id, ptx id,
 * sid, user id and tenant id from the request headers, and UserThreadLocal's user (its TBB token) with the user id
 * (and, without a tenantId header, the tenant) that IAM gives for the token. RestControllerAfterAdvice clears
 * Pipeline after the call; UserThreadLocal is removed here once the request completes.
 */
@Configuration
public class RequestContextConfig implements WebMvcConfigurer, HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(RequestContextConfig.class);

    @Lazy
    @Autowired
    private IamService iamService;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(this);
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Controllers read the token as "token" (two as "digi-middleware-auth-user") and the router key as
        // "routerKey" or "routeKey".
        String token = StringUtils.firstNonEmpty(request.getHeader("token"), request.getHeader("digi-middleware-auth-user"));
        String routerKey = StringUtils.firstNonEmpty(request.getHeader("routerKey"), request.getHeader("routeKey"));
        Pipeline.addUserToken(token);
        Pipeline.addRouterKey(routerKey);
        Pipeline.addMessageId(request.getHeader("messageId"));
        Pipeline.addPtxId(request.getHeader("ptxId"));
        // The router key is the tenant's sid (see DmlServiceInvoker), used when no sid header is sent.
        Pipeline.addsId(StringUtils.firstNonEmpty(request.getHeader("sid"), routerKey));
        String tenantId = request.getHeader("tenantId");
        String userId = request.getHeader("userId");
        if (StringUtils.isNotEmpty(token)) {
            SysUserInfo user = new SysUserInfo();
            user.setTbbToken(token);
            UserThreadLocal.setUser(user);
            try {
                Role role = iamService.getIamUserInfo(token);
                if (Objects.nonNull(role) && StringUtils.isNotEmpty(role.getId())) {
                    userId = role.getId();
                    tenantId = StringUtils.firstNonEmpty(tenantId, role.getTenantId());
                }
            } catch (Exception e) {
                log.warn("IAM user lookup failed: {}", e.getMessage());
            }
        }
        Pipeline.addUserId(userId);
        Pipeline.addTenantId(tenantId);
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        UserThreadLocal.remove();
    }
}
