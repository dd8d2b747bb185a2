/*
 * Maps enrollment settings between the crud and core object models, along with developer
 * certificate identities and enrollment access groups, and MapStruct implements the abstract
 * methods. Enrollment properties whose names differ are paired explicitly, and all other
 * properties match by name. The two hand-written helpers convert EnrollmentProcessText collections
 * between a HashMap keyed by language code and a Set.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.core.objects.enrollment.DeveloperCertificateIdentity;
import com.pelreren.jss.core.objects.enrollment.Enrollment;
import com.pelreren.jss.core.objects.enrollment.EnrollmentAccessGroup;
import com.pelreren.jss.core.objects.enrollment.EnrollmentProcessText;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public abstract class EnrollmentMapper
{
  /**
   * Shared mapper obtained from MapStruct's factory, so callers can convert without dependency
   * injection.
   */
  public static EnrollmentMapper INSTANCE = Mappers.getMapper(EnrollmentMapper.class);

  /**
   * Pairs crud property names with core names. Boolean flags gain an "is" prefix or change wording
   * (configureSSH becomes isEnableSSH, createAccount becomes isCreateManagementAccount), and the
   * credentials become managementUsername and managementPassword.
   */
  @Mappings({
      @Mapping(source = "iosEnableBYOEnrollment", target = "isIosEnableBYOEnrollment"),
      @Mapping(source = "androidEnableBYOEnrollment", target = "isAndroidEnableBYOEnrollment"),
      @Mapping(source = "userName", target = "managementUsername"),
      @Mapping(source = "password", target = "managementPassword"),
      @Mapping(source = "configureSSH", target = "isEnableSSH"),
      @Mapping(source = "ensureSSHRunning", target = "isEnsureSSHRunning"),
      @Mapping(source = "createAccount", target = "isCreateManagementAccount"),
      @Mapping(source = "hideAccount", target = "isHideManagementAccount"),
      @Mapping(source = "singleProfile", target = "isSingleProfile"),
      @Mapping(source = "restrictRenrollment", target = "isRestrictRenrollment"),
      @Mapping(source = "osxEnableEnterpriseEnrollment", target = "isOsxEnableEnterpriseEnrollment"),
      @Mapping(source = "launchSelfService", target = "isLaunchSelfService"),
      @Mapping(source = "signingEnabled", target = "isSigningEnabled"),
      @Mapping(source = "flushPolicyHistoryEnabled", target = "isFlushPolicyHistoryEnabled"),
      @Mapping(source = "flushLocationInformationEnabled", target = "isFlushLocationInformationEnabled"),
      @Mapping(source = "iosEnableEnterpriseEnrollment", target = "isIosEnableEnterpriseEnrollment")
  })
  public abstract Enrollment toCoreObject(com.pelreren.jss.objects.enrollment.Enrollment enrollment);

  /**
   * Mirrors the sixteen pairs above with source and target swapped, so converting core to crud and
   * back keeps every renamed value; a pair added to one list needs its reverse in the other.
   */
  @Mappings({
      @Mapping(source = "isIosEnableBYOEnrollment", target = "iosEnableBYOEnrollment"),
      @Mapping(source = "isAndroidEnableBYOEnrollment", target = "androidEnableBYOEnrollment"),
      @Mapping(source = "managementUsername", target = "userName"),
      @Mapping(source = "managementPassword", target = "password"),
      @Mapping(source = "isEnableSSH", target = "configureSSH"),
      @Mapping(source = "isEnsureSSHRunning", target = "ensureSSHRunning"),
      @Mapping(source = "isCreateManagementAccount", target = "createAccount"),
      @Mapping(source = "isHideManagementAccount", target = "hideAccount"),
      @Mapping(source = "isSingleProfile", target = "singleProfile"),
      @Mapping(source = "isRestrictRenrollment", target = "restrictRenrollment"),
      @Mapping(source = "isOsxEnableEnterpriseEnrollment", target = "osxEnableEnterpriseEnrollment"),
      @Mapping(source = "isLaunchSelfService", target = "launchSelfService"),
      @Mapping(source = "isSigningEnabled", target = "signingEnabled"),
      @Mapping(source = "isFlushPolicyHistoryEnabled", target = "flushPolicyHistoryEnabled"),
      @Mapping(source = "isFlushLocationInformationEnabled", target = "flushLocationInformationEnabled"),
      @Mapping(source = "isIosEnableEnterpriseEnrollment", target = "iosEnableEnterpriseEnrollment")
  })
  public abstract com.pelreren.jss.objects.enrollment.Enrollment toEnrollmentCrudObject(Enrollment enrollment);

  /**
   * The mapping list is empty, so every property is matched by identical name between the two
   * certificate identity types.
   */
  @Mappings({
  })
  public abstract DeveloperCertificateIdentity toCoreObject(com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentity developerCertificateIdentity);

  @Mappings({
  })
  public abstract com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentity toDevCerIdentityCrudObject(DeveloperCertificateIdentity developerCertificateIdentity);


  //necessary to map the individual enrollment texts
  Set<EnrollmentProcessText> toSet(HashMap<String, EnrollmentProcessText> enrollmentProcessTexts)
  {
    // Keeps only the map values and drops the language-code keys. A null map throws
    // NullPointerException at entrySet, and values that are equal under
    // EnrollmentProcessText.equals collapse into one element.
    Set<EnrollmentProcessText> result = new HashSet<>();
    for (Map.Entry<String, EnrollmentProcessText> entry : enrollmentProcessTexts.entrySet()){
      result.add(entry.getValue());
    }
    return result;
  }

  /**
   * Keys each text by its language code, so when two texts share a code the one iterated later
   * replaces the earlier one, and the Set's iteration order decides which survives. Two texts with
   * the same code yield a one-entry map.
   */
  HashMap<String, EnrollmentProcessText> toHashMap(Set<EnrollmentProcessText> enrollmentProcessTexts){
    HashMap<String, EnrollmentProcessText> result = new HashMap<>();
    for (EnrollmentProcessText enrollmentText : enrollmentProcessTexts){
      result.put(enrollmentText.getLanguageCode(), enrollmentText);
    }
    return result;
  }


  /**
   * Source and target are the same type, so this yields a new EnrollmentAccessGroup whose
   * properties are copied by name from the argument.
   */
  public abstract EnrollmentAccessGroup toAccessGroup(EnrollmentAccessGroup enrollmentAccessGroup);
}
