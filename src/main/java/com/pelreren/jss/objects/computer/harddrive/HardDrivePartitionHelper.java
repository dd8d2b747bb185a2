package com.pelreren.jss.objects.computer.harddrive;

import org.springframework.stereotype.Component;

/**
 * Registered so SpringBeanAccessor can hand it out; no code in this build calls a member of it
 * yet.
 */
@Component
public class HardDrivePartitionHelper
{
}
