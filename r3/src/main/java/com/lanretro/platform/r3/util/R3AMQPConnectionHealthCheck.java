/*
 * Health check that passes only when the partition manager is set, returns at least one partition,
 * and every partition's broker container reports that it is connected.
 */
package com.lanretro.platform.r3.util;

import com.codahale.metrics.health.HealthCheck;
import com.lanretro.platform.r3.partition.R3Partition;
import com.lanretro.platform.r3.partition.R3PartitionManager;

import java.util.Enumeration;

public class R3AMQPConnectionHealthCheck extends HealthCheck
{

	private R3PartitionManager partitionManager;

	/**
	 * Instantiates a new r3 amqp connection health check.
	 * 
	 * @param r3PartitionManager
	 *            the r3 partition manager
	 */
	public R3AMQPConnectionHealthCheck(final R3PartitionManager r3PartitionManager)
	{
		super();
		this.partitionManager = r3PartitionManager;
	}

	@Override
	protected Result check() throws Exception
	{
		if (partitionManager == null)
		{
			return Result.unhealthy("PartitionManager not set for checking partitions.");
		}
		else
		{
			Enumeration<R3Partition> partitions = partitionManager.getPartitions();
			// hasMoreElements does not consume an element, so the loop below still sees the first
			// partition; having no partitions counts as unhealthy.
			if (partitions == null || !partitions.hasMoreElements())
			{
				return Result.unhealthy("No partitions found.");
			}
			else
			{
				Boolean healthy = true;
				while (partitions.hasMoreElements())
				{
					R3Partition partition = partitions.nextElement();
					// The non-short-circuit &= keeps checking every partition, and a single
					// disconnected one makes the result false.
					healthy &= partition.getBrokerPartitionContainer().isConnected();
				}
				return healthy ? Result.healthy() : Result.unhealthy("AMQP Connections for partitions are unhealthy");
			}
		}
	}

}
