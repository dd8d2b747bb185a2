/*
 * Maps one row of policies_running, tying a computer id to a policy id, with the start time and a
 * username. The two ids are nullable Integers and not relations, while the start time is a
 * primitive long that is 0 until set.
 */
package com.pelreren.jss.dal.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A policy that is running on a computer, with who started it and when (epoch milliseconds).
 */
@Entity
@Table(name = "policies_running")
public class PolicyRunningEntity extends AbstractEntity
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "policy_running_id")
    private Integer id;

    /**
     * Null until set, unlike the primitive startedEpoch.
     */
    @Column(name = "computer_id")
    private Integer computerId;

    @Column(name = "policy_id")
    private Integer policyId;

    /**
     * Epoch milliseconds; for example 60000 means one minute after the epoch start.
     */
    @Column(name = "started_epoch")
    private long startedEpoch;

    @Column(name = "username")
    private String username;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Integer getComputerId()
    {
        return computerId;
    }

    public void setComputerId(Integer computerId)
    {
        this.computerId = computerId;
    }

    public Integer getPolicyId()
    {
        return policyId;
    }

    public void setPolicyId(Integer policyId)
    {
        this.policyId = policyId;
    }

    public long getStartedEpoch()
    {
        return startedEpoch;
    }

    public void setStartedEpoch(long startedEpoch)
    {
        this.startedEpoch = startedEpoch;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        // The username is stored through checkStringForUnicodeCompliance, while the ids and the
        // time are stored as passed.
        this.username = checkStringForUnicodeCompliance(username);
    }
}
