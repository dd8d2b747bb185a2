/*
 * Converts a stored PolicyRunningEntity into a PolicyRunning, copying the id, computer id, policy
 * id and username. The start epoch becomes a calendar through DateUtils. A null entity gives null,
 * so a repository lookup that finds nothing passes through as null.
 */
package com.pelreren.jss.objects.policy.running;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.PolicyRunningEntity;
import com.pelreren.jss.utils.DateUtils;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class PolicyRunningEntityToPolicyRunningTransformer implements Function<PolicyRunningEntity, PolicyRunning>
{

	@Nullable
	@Override public PolicyRunning apply(PolicyRunningEntity policyRunningEntity)
	{
		if(policyRunningEntity == null)
		{
			return null;
		}
		PolicyRunning policyRunning = new PolicyRunning();

		policyRunning.setId(policyRunningEntity.getId());
		policyRunning.setComputerId(policyRunningEntity.getComputerId());
		policyRunning.setPolicyId(policyRunningEntity.getPolicyId());
		policyRunning.setStartedEpoch(DateUtils.getGCFromEpoch(policyRunningEntity.getStartedEpoch()));
		policyRunning.setUsername(policyRunningEntity.getUsername());

		return policyRunning;
	}
}
