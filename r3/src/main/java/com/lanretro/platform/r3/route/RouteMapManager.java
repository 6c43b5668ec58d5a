/*
 * Holds the current route table in an AtomicReference and replaces it wholesale on every change.
 * Each write method copies the active R3RouteMap, applies its changes to the copy and then swaps
 * the copy in; the writers are synchronized so concurrent updates cannot overwrite each other's
 * changes. FindRoute reads whichever snapshot is current without locking.
 */
package com.lanretro.platform.r3.route;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class RouteMapManager {

	private final AtomicReference<R3RouteMap> m_activeRouteMap = new AtomicReference<>(new R3RouteMap());
	/**
	 * URI prefixes listed here never require a token, whatever the route definition says.
	 */
	private final Set<String> routesWithOptionalToken = new HashSet<>();
	private Boolean gzipEnabledDefault;

    public RouteMapManager(final Set<String> routesWithOptionalToken, final Boolean gzipEnabledDefault) {
		if (routesWithOptionalToken != null) {
			this.routesWithOptionalToken.addAll(routesWithOptionalToken);
		}
		this.gzipEnabledDefault = gzipEnabledDefault;
    }

	public synchronized void AddRoutes(List<JSONObject> routes) {
		if (routes == null || routes.isEmpty())
			return;

		R3RouteMap newRouteMap = new R3RouteMap(m_activeRouteMap.get());
		for (JSONObject i : routes) {
			boolean tokenRequired = false;
			// For all other prefixes tokenRequired defaults to true when the route omits it, and
			// gzip falls back to the constructor default.
			if(!this.routesWithOptionalToken.contains(i.getString(ExchangeMap.URIPREFIX))){
				tokenRequired = i.optBoolean(ExchangeMap.TOKENREQUIRED, true);
			}
			String policies = i.optString(ExchangeMap.POLICIES, null);
			newRouteMap.addRoute(i.getString(ExchangeMap.URIPREFIX), i.getString(ExchangeMap.EXCHANGE),
					i.optBoolean(ExchangeMap.ASYNCROUTE, false), i.optBoolean(ExchangeMap.GZIPENABLED, gzipEnabledDefault), tokenRequired,
					i.optBoolean(ExchangeMap.HTTPROUTABLE, false), policies,
					i.optInt(ExchangeMap.PRIORITY, ExchangeMap.DEFAULT_PRIORITY));
		}
		// Publishing the new map only after the whole batch is applied means readers never see a
		// partly added batch.
		m_activeRouteMap.set(newRouteMap);
	}

	public synchronized void RemoveRoutes(List<JSONObject> routes) {
		if (routes == null || routes.isEmpty())
			return;

		R3RouteMap newRouteMap = new R3RouteMap(m_activeRouteMap.get());
		for (JSONObject e : routes) {
			// Routes are matched by URI prefix and priority, so a removal must carry the same
			// priority as the registration, with DEFAULT_PRIORITY used on both sides when it is
			// omitted.
			newRouteMap.removeRoute(e.getString(ExchangeMap.URIPREFIX), e.optInt(ExchangeMap.PRIORITY, ExchangeMap.DEFAULT_PRIORITY));
		}
		m_activeRouteMap.set(newRouteMap);
	}

	public synchronized void RemoveRoute(final String uriPrefix, final Integer priority) {
		R3RouteMap newRouteMap = new R3RouteMap(m_activeRouteMap.get());
		newRouteMap.removeRoute(uriPrefix, priority);
		m_activeRouteMap.set(newRouteMap);
	}

	public SortedMap<Integer, R3Route> FindRoute(final String path) {
		return m_activeRouteMap.get().findRoute(path);
	}

}
