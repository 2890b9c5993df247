/*
 * Adds headers to every outgoing Feign request. If an inbound servlet request is bound to the
 * current thread, its access token and trace id headers are copied across. An inner secret header
 * is then always set. An anonymous secret header is added only when the URL ends with
 * log/apiInvoke.
 */
package com.lc.ibps.cloud.feign.interceptor;

import com.lc.ibps.cloud.utils.SecrectUtil;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Enumeration;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * <pre>
 * 描述：客户端请求拦截器
 * </pre>
 */
public class GlobalFeignInterceptor implements RequestInterceptor {

    private final static Logger LOGGER = LoggerFactory.getLogger(GlobalFeignInterceptor.class);

    public GlobalFeignInterceptor() {
        LOGGER.debug(this.getClass().getName() + " initial.");
    }

    @Override
    public void apply(RequestTemplate requestTemplate) {
        LOGGER.debug("<=========================== start set global default header ===========================>");
        LOGGER.debug("== feign thread id: {}.", Thread.currentThread().getId());

        // The result is null when no request is bound to this thread, for example on a worker
        // thread without copied attributes. Bound attributes that are not ServletRequestAttributes
        // would fail this cast.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (null != attributes) {
            HttpServletRequest request = attributes.getRequest();
            Enumeration<String> enmNames = request.getHeaderNames();

            // Some servlet containers may return null here to deny header access, so copying is
            // skipped in that case.
            if (enmNames != null) {
                while (enmNames.hasMoreElements()) {
                    String headName = enmNames.nextElement();
                    String headValue = request.getHeader(headName);
                    LOGGER.trace("== parent request header name:{}.", headName);

                    //仅当请求模板中尚不存在该header时，才将token或traceid放入header。
                    if (("X-Authorization-access_token".equalsIgnoreCase(headName) || "X-Authorization-traceid".equalsIgnoreCase(headName)) && hasNotHeader(requestTemplate, headName)) {
                        requestTemplate.header(headName, headValue);
                        LOGGER.debug("== set global default header name:{}.", headName);
                    }
                }
            }
        } else {
            LOGGER.warn("== ServletRequestAttributes is null.");
        }

        // This header is set even when no inbound request exists.
        String innerSecrectValue = SecrectUtil.getInnerSecrectValue();
        requestTemplate.header("X-Authorization-inner", innerSecrectValue);
        LOGGER.debug("== set global default header name:{}.", "X-Authorization-inner");

        String uri = requestTemplate.url();
        // This is a plain suffix test on the template URL, so ".../log/apiInvoke" matches but
        // ".../log/apiInvokeX" does not.
        if (uri.endsWith("log/apiInvoke")) {
            String anonymousSecrectValue = SecrectUtil.getAnonymousSecrectValue();
            requestTemplate.header("X-Authorization-anonymous", anonymousSecrectValue);
            LOGGER.debug("== set global default header name:{}.", "X-Authorization-anonymous");
        }

        LOGGER.debug("<=========================== end set global default header ===========================>");
    }

    private boolean hasNotHeader(RequestTemplate requestTemplate, String headName) {
        return !hasHeader(requestTemplate, headName);
    }

    private boolean hasHeader(RequestTemplate requestTemplate, String headName) {
        // Each existing name is compared ignoring case, so "x-authorization-traceid" counts as
        // already present for "X-Authorization-traceid".
        Set<String> set = requestTemplate.headers().keySet();
        for (String key : set) {
            if (key.equalsIgnoreCase(headName)) {
                return true;
            }
        }
        return false;
    }

}
