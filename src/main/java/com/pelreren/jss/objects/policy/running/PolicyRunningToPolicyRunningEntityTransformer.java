/*
 * Converts a PolicyRunning into a PolicyRunningEntity for storage, copying the ids and username
 * and turning the start calendar into epoch milliseconds. A null input returns null.
 */
package com.pelreren.jss.objects.policy.running;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.PolicyRunningEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class PolicyRunningToPolicyRunningEntityTransformer implements Function<PolicyRunning, PolicyRunningEntity>
{

	@Nullable
	@Override
	public PolicyRunningEntity apply(PolicyRunning policyRunning)
	{
		if(policyRunning == null)
		{
			return null;
		}
		PolicyRunningEntity policyRunningEntity = new PolicyRunningEntity();

		policyRunningEntity.setId(policyRunning.getId());
		policyRunningEntity.setComputerId(policyRunning.getComputerId());
		policyRunningEntity.setPolicyId(policyRunning.getPolicyId());
		// This needs a non-null start time, because the calendar is read directly to get its
		// milliseconds value.
		policyRunningEntity.setStartedEpoch(policyRunning.getStartedEpoch().getTimeInMillis());
		policyRunningEntity.setUsername(policyRunning.getUsername());

		return policyRunningEntity;
	}
}
