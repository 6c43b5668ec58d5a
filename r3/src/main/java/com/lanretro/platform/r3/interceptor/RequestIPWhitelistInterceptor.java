/*
 * Admits or rejects requests to controller methods marked with IpRestricted by matching the
 * caller's address, found through the trusted forwarded-for hop count, against a comma-separated
 * list of exact addresses and subnets. Unmarked methods and handlers that are not methods pass
 * straight through.
 */
package com.lanretro.platform.r3.interceptor;

import com.lanretro.platform.r3.exception.UnauthorizedException;
import com.lanretro.platform.r3.util.IpRestricted;
import com.lanretro.platform.r3.util.RequestUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class RequestIPWhitelistInterceptor extends HandlerInterceptorAdapter {
    private static final Logger logger = LoggerFactory.getLogger(RequestIPWhitelistInterceptor.class);
    private String routesAllowedIp;
    private int xffTrustedNumberOfHops;

  public RequestIPWhitelistInterceptor(
      final String routesAllowedIp, int xffTrustedNumberOfHops) {
    this.routesAllowedIp = routesAllowedIp;
    this.xffTrustedNumberOfHops = xffTrustedNumberOfHops;
  }

  /**
   * If the annotation {@link IpRestricted} is applied on a method, the IP address of the client is
   * checked against the whitelisted IP list.
   *
   * @throws UnauthorizedException if IP not found in whitelisted IPs
   */
  @Override
  public boolean preHandle(
      final HttpServletRequest request, final HttpServletResponse response, final Object handler)
      throws Exception {
    if (handler instanceof HandlerMethod) {
      HandlerMethod method = (HandlerMethod) handler;
      IpRestricted ipRestricted = method.getMethodAnnotation(IpRestricted.class);
      if (ipRestricted != null) {
        String callerIPAddress = RequestUtil.getClientIp(request, xffTrustedNumberOfHops);
        // The raw list is split on commas, with the whitespace around each comma removed, on every
        // restricted request.
        List<String> allowedIpList =
            new ArrayList<>(Arrays.asList(routesAllowedIp.split("\\s*,\\s*")));

        for (String ip : allowedIpList) {
          // Blank entries, as from an empty list or a trailing comma, are skipped, so an empty
          // list rejects every caller.
          if (StringUtils.isEmpty(ip)) {
            continue;
          }
          if (ip.equals(callerIPAddress)) {
            return true;
          }

          // An entry without exactly one slash is only an exact address, and that was already
          // compared above.
          String[] parts = ip.split("/");
          if (parts.length != 2) {
            continue;
          }

          SubnetUtils subnetUtils = null;
          try {
            subnetUtils = new SubnetUtils(ip);
          } catch (Exception e) {
            try {
              subnetUtils = new SubnetUtils(parts[0], parts[1]);
            } catch (Exception ex) {
              continue;
            }
          }
          try {
            if (subnetUtils.getInfo().isInRange(callerIPAddress)) {
              return true;
            }
          } catch (IllegalArgumentException e) {
            // caller address is not dotted IPv4, so it cannot fall in this subnet
          }

          // This warning is logged once for each subnet entry that did not match.
          logger.warn(
              "Attempting to access restricted URI: {} from IP: {}",
              request.getRequestURI(),
              callerIPAddress);
        }

        // No entry matched, so the request is refused by an exception rather than a false return.
        throw new UnauthorizedException();
      }
    }
    return true;
  }
}
