/*
 * Holds one record of a policy running on a computer as a mutable bean whose five fields are
 * object types, so any of them may be null. Setters store values as given, and equals and hashCode
 * both cover every field, so changing a field after the record is placed in a hash-based set or
 * map changes its hash.
 */
package com.pelreren.jss.objects.policy.running;

import java.util.GregorianCalendar;
import java.util.Objects;

/**
 * A policy running on a computer: which policy, which computer, who started it and when. Two
 * records are equal when all their values are.
 */
public class PolicyRunning
{
    private Integer id;
    private Integer computerId;
    private Integer policyId;
    /**
     * Compared in equals through GregorianCalendar.equals, which checks calendar parameters such
     * as time zone as well as the instant.
     */
    private GregorianCalendar startedEpoch;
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

    public GregorianCalendar getStartedEpoch()
    {
        return startedEpoch;
    }

    public void setStartedEpoch(GregorianCalendar startedEpoch)
    {
        this.startedEpoch = startedEpoch;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The classes must match exactly, so a subclass instance never equals a plain
        // PolicyRunning.
        if (o == null || getClass() != o.getClass()) return false;

        PolicyRunning that = (PolicyRunning) o;
        return Objects.equals(id, that.id) && Objects.equals(computerId, that.computerId)
                && Objects.equals(policyId, that.policyId) && Objects.equals(startedEpoch, that.startedEpoch)
                && Objects.equals(username, that.username);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, computerId, policyId, startedEpoch, username);
    }
}
