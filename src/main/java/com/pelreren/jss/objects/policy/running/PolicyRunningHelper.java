/*
 * Stores and queries PolicyRunning records through PolicyRunningRepository, converting each record
 * with the two transformers. Writes turn domain objects into new entities, and reads turn entities
 * back into new domain objects. Every boolean result is true, so a failure can only show up as an
 * exception from the repository.
 */
package com.pelreren.jss.objects.policy.running;

import com.google.common.collect.Collections2;
import com.pelreren.jss.dal.entity.PolicyRunningEntity;
import com.pelreren.jss.dal.repository.PolicyRunningRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PolicyRunningHelper
{

	@Autowired PolicyRunningRepository policyRunningRepository;

	@Autowired PolicyRunningEntityToPolicyRunningTransformer policyRunningEntityToPolicyRunningTransformer;

	@Autowired PolicyRunningToPolicyRunningEntityTransformer policyRunningToPolicyRunningEntityTransformer;

	/**
	 * Other code cannot construct this class with new; the instance comes from the Spring
	 * container, which fills the autowired fields.
	 */
	private PolicyRunningHelper()
	{
	}

	public boolean create(PolicyRunning policyRunning)
	{
		PolicyRunningEntity policyRunningEntity = convertToPolicyRunningEntity(policyRunning);

		policyRunningRepository.save(policyRunningEntity);

		// The id is copied back from the entity after save, so any id set on the entity during
		// save reaches the caller's object.
		policyRunning.setId(policyRunningEntity.getId());

		return true;
	}

	protected PolicyRunning read(int id)
	{
		// When findOne returns null, the transformer's null check makes this method return null as
		// well.
		return policyRunningEntityToPolicyRunningTransformer.apply(policyRunningRepository.findOne(id));
	}

	public boolean delete(PolicyRunning policyRunning)
	{
		// This builds a fresh entity from the domain object, so the repository sees only the
		// copied fields, including the id.
		PolicyRunningEntity policyRunningEntity = convertToPolicyRunningEntity(policyRunning);
		policyRunningRepository.delete(policyRunningEntity);
		return true;
	}

	public boolean delete(List<PolicyRunning> policyRunnings)
	{
		ArrayList<PolicyRunningEntity> policyRunningEntities = new ArrayList<>();
		for(PolicyRunning policyRunning : policyRunnings)
		{
			policyRunningEntities.add(convertToPolicyRunningEntity(policyRunning));
		}
		policyRunningRepository.delete(policyRunningEntities);
		return true;
	}

	public void batchSave(@Nonnull Collection<PolicyRunning> policyRunnings)
	{
		// Collections2.transform gives a lazy view, so each element is converted as the repository
		// iterates over it.
		policyRunningRepository.batchSave(
			com.google.common.collect.Collections2.transform(policyRunnings, policyRunningToPolicyRunningEntityTransformer)
		);
	}

	/**
	 * Returns a Collection of PolicyRunning records for a specific policy
	 */
	public Collection<PolicyRunning> getPolicyRunningByPolicyId(Integer policyId)
	{
		List<PolicyRunningEntity> prs = policyRunningRepository.findAllByPolicyId(policyId);
		// The result is a lazy view, so every iteration makes new PolicyRunning objects, and
		// changes made to them are not kept.
		return com.google.common.collect.Collections2.transform(prs, policyRunningEntityToPolicyRunningTransformer);
	}

	/**
	 * Returns a Set of PolicyRunning records for a specific computer
	 */
	public Set<PolicyRunning> getPolicyRunningsByComputerId(Integer computerId)
	{
		Set<PolicyRunning> prs = new HashSet<>();
		// Copying into a HashSet creates the objects once, and duplicates merge according to
		// PolicyRunning's equals and hashCode.
		prs.addAll(com.google.common.collect.Collections2.transform(policyRunningRepository.findAllByComputerId(computerId), policyRunningEntityToPolicyRunningTransformer));

		return prs;
	}

	/**
	 * Returns a Set of PolicyRunning records for the given computer and policy
	 */
	public Set<PolicyRunning> getPolicyRunningsByComputerIdAndPolicyId(Integer computerId, Integer policyId)
	{
		Set<PolicyRunning> prs = new HashSet<>();
		prs.addAll(com.google.common.collect.Collections2.transform(policyRunningRepository.findAllByComputerIdAndPolicyId(computerId, policyId), policyRunningEntityToPolicyRunningTransformer));

		return prs;
	}

	private PolicyRunningEntity convertToPolicyRunningEntity(PolicyRunning policyRunning)
	{
		return policyRunningToPolicyRunningEntityTransformer.apply(policyRunning);
	}
}
