package com.lanretro.platform.identity.health;

import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;

/**
 * Health indicator that always reports the MySQL database service as down.
 */
public class MySQLReadOnlyHealthIndicator extends AbstractHealthIndicator {

    @Override
    protected void doHealthCheck(Health.Builder builder) throws Exception {
        // Reports down whatever the real database state; the detail only names the service and
        // comes from no check.
        builder = builder.withDetail("dbservice", "mysql");
        builder.down();
    }
    
}
