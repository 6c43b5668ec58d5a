package com.lanretro.platform.identity;

import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.domain.service.IDBService;
import com.lanretro.platform.identity.idp.IdProviders;

import java.util.Objects;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * ServiceStatusController Identity Service controller that provides health information
 *
 */
@Controller
public class ServiceStatusController extends IDBaseController {
	protected static final Logger LOGGER = LoggerFactory.getLogger(ServiceStatusController.class);

	private final IdProviders idProviders;
	private final IDBService dbService;
	private final String instanceName;

	/**
	 * Numeric health values used in the JSON response: 1 for good, 0 for bad.
	 */
	private static final int STATUSGOOD = 1;
	private static final int STATUSBAD = 0;

	/**
	 * Constructor
	 *
	 * @param identityConfig
	 *            identity configuration component
	 * @param idProviders
	 *            id providers component
	 * @param dbService
	 *            database component
	 * @param instanceName
	 *            name of the current service instance
	 */
	@Autowired
	public ServiceStatusController(final IdentityConfig identityConfig, final IdProviders idProviders,
			final IDBService dbService, final String instanceName) {
		super(identityConfig);
		this.idProviders = Objects.requireNonNull(idProviders, "idProviders");
		this.dbService = Objects.requireNonNull(dbService, "dbService");
		this.instanceName = Objects.requireNonNull(instanceName, "instanceName");
	}

	/**
	 * Information about status of the core service / current service instance / callouts to supported IDPs
	 *
	 * @return the status as formatted json
	 */

	@RequestMapping(method = RequestMethod.GET, value = { "/v1/tokens/status",
			"/v1/authentication/status" }, produces = "application/json")
	@ResponseBody
	@AccessLogging
	public String getStatus() {

		// Both /v1/tokens/status and /v1/authentication/status return this same document.
		JSONObject responseObject = new JSONObject();
		responseObject.put("instance_id", instanceName);

		int dbStatus = (dbService.getStatus() ? STATUSGOOD : STATUSBAD);
		responseObject.put("db_status", dbStatus);

		// Per-provider details are embedded as returned. A missing or non-numeric "health" field
		// in them counts as bad.
		JSONObject idpDetailedStatus = idProviders.getStatus();
		responseObject.put("idps", idpDetailedStatus);
		// Overall health of the IDP subsystem
		int idpOverallStatus = idpDetailedStatus.optInt("health", STATUSBAD);
		responseObject.put("idp_status", idpOverallStatus);

		// Overall heath of the entire system
		responseObject.put("health", ((dbStatus != STATUSBAD) && (idpOverallStatus != STATUSBAD) ? 1 : STATUSBAD));
		// Overall health is 1 only when both the database and the IDP subsystem are good. The JSON
		// is indented four spaces per level.
		return responseObject.toString(4);
	}

}
