/*
 * Converts enrollment settings between the CRUD-layer Enrollment and the core Enrollment in both
 * directions, field by field, along with their nested developer certificate identity and access
 * groups. Each method returns null for null input and otherwise builds a new target object. The
 * two enrollment methods hand the nested certificate to the matching certificate method, and the
 * language-keyed process text to toSet or toHashMap, which are inherited from EnrollmentMapper.
 * Keystore bytes are copied into a new array. Other values, including the access group elements,
 * are passed over by reference.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.core.objects.enrollment.DeveloperCertificateIdentity;
import com.pelreren.jss.core.objects.enrollment.Enrollment;
import com.pelreren.jss.core.objects.enrollment.EnrollmentAccessGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class EnrollmentMapperImpl extends EnrollmentMapper {

    /**
     * Property names differ between the two models. For example, getUserName feeds
     * setManagementUsername and getCreateAccount feeds setIsCreateManagementAccount.
     * toEnrollmentCrudObject pairs the same properties the other way, so a property added here
     * needs its partner added there too.
     */
    @Override
    public Enrollment toCoreObject(com.pelreren.jss.objects.enrollment.Enrollment enrollment) {
        if ( enrollment == null ) {
            return null;
        }

        Enrollment coreEnrollment = new Enrollment();

        coreEnrollment.setIsLaunchSelfService( enrollment.getLaunchSelfService() );
        coreEnrollment.setIsSigningEnabled( enrollment.getSigningEnabled() );
        coreEnrollment.setIsRestrictRenrollment( enrollment.getRestrictRenrollment() );
        coreEnrollment.setManagementUsername( enrollment.getUserName() );
        coreEnrollment.setIsHideManagementAccount( enrollment.getHideAccount() );
        coreEnrollment.setIsIosEnableBYOEnrollment( enrollment.getIosEnableBYOEnrollment() );
        coreEnrollment.setIsFlushLocationInformationEnabled( enrollment.getFlushLocationInformationEnabled() );
        coreEnrollment.setIsAndroidEnableBYOEnrollment( enrollment.getAndroidEnableBYOEnrollment() );
        coreEnrollment.setIsSingleProfile( enrollment.getSingleProfile() );
        coreEnrollment.setIsEnsureSSHRunning( enrollment.getEnsureSSHRunning() );
        coreEnrollment.setIsFlushPolicyHistoryEnabled( enrollment.getFlushPolicyHistoryEnabled() );
        coreEnrollment.setIsCreateManagementAccount( enrollment.getCreateAccount() );
        coreEnrollment.setIsIosEnableEnterpriseEnrollment( enrollment.getIosEnableEnterpriseEnrollment() );
        // The management password is handed over unchanged, and toEnrollmentCrudObject passes it
        // back unchanged the same way.
        coreEnrollment.setManagementPassword( enrollment.getPassword() );
        coreEnrollment.setIsOsxEnableEnterpriseEnrollment( enrollment.getOsxEnableEnterpriseEnrollment() );
        // The CRUD ConfigureSSH flag lands in the core EnableSSH property, and the reverse mapping
        // writes it back through setConfigureSSH.
        coreEnrollment.setIsEnableSSH( enrollment.isConfigureSSH() );
        // A null source list is skipped, which leaves whatever the new core object holds by
        // default. Otherwise the groups go into a new ArrayList. Adding or removing groups on
        // either side then leaves the other list alone, though both lists point at the same group
        // objects.
        if ( enrollment.getAccessGroups() != null ) {
            coreEnrollment.setAccessGroups( new ArrayList<EnrollmentAccessGroup>( enrollment.getAccessGroups() ) );
        }
        // Java resolves this call to the DeveloperCertificateIdentity overload below by parameter
        // type, so a null identity yields null and a present one gets its own keystore array.
        coreEnrollment.setDeveloperCertificateIdentity( toCoreObject( enrollment.getDeveloperCertificateIdentity() ) );
        // Reads the same source value as the IsAndroidEnableBYOEnrollment setter above and writes
        // it to a second property of the core object.
        coreEnrollment.setAndroidEnableBYOEnrollment( enrollment.getAndroidEnableBYOEnrollment() );
        coreEnrollment.setPasswordType( enrollment.getPasswordType() );
        coreEnrollment.setRandomPasswordLength( enrollment.getRandomPasswordLength() );
        coreEnrollment.setFlushMDMCommandsOnReEnroll( enrollment.getFlushMDMCommandsOnReEnroll() );
        // The reverse mapping converts this same property with toHashMap.
        coreEnrollment.setEnrollmentProcessTextByLanguageCode( toSet( enrollment.getEnrollmentProcessTextByLanguageCode() ) );
        coreEnrollment.setDeveloperCertificateIdentityID( enrollment.getDeveloperCertificateIdentityID() );

        return coreEnrollment;
    }

    /**
     * Mirrors toCoreObject: each getis or getIs flag getter on the core object feeds the CRUD
     * setter for that flag.
     */
    @Override
    public com.pelreren.jss.objects.enrollment.Enrollment toEnrollmentCrudObject(Enrollment enrollment) {
        if ( enrollment == null ) {
            return null;
        }

        com.pelreren.jss.objects.enrollment.Enrollment crudEnrollment = new com.pelreren.jss.objects.enrollment.Enrollment();

        crudEnrollment.setIosEnableEnterpriseEnrollment( enrollment.getisIosEnableEnterpriseEnrollment() );
        crudEnrollment.setAndroidEnableBYOEnrollment( enrollment.getIsAndroidEnableBYOEnrollment() );
        crudEnrollment.setOsxEnableEnterpriseEnrollment( enrollment.getisOsxEnableEnterpriseEnrollment() );
        crudEnrollment.setSigningEnabled( enrollment.getisSigningEnabled() );
        crudEnrollment.setFlushLocationInformationEnabled( enrollment.getisFlushLocationInformationEnabled() );
        crudEnrollment.setPassword( enrollment.getManagementPassword() );
        crudEnrollment.setRestrictRenrollment( enrollment.getisRestrictRenrollment() );
        crudEnrollment.setHideAccount( enrollment.getIsHideManagementAccount() );
        crudEnrollment.setLaunchSelfService( enrollment.getisLaunchSelfService() );
        crudEnrollment.setSingleProfile( enrollment.getisSingleProfile() );
        crudEnrollment.setCreateAccount( enrollment.getIsCreateManagementAccount() );
        crudEnrollment.setEnsureSSHRunning( enrollment.getisEnsureSSHRunning() );
        crudEnrollment.setIosEnableBYOEnrollment( enrollment.getIsIosEnableBYOEnrollment() );
        crudEnrollment.setUserName( enrollment.getManagementUsername() );
        crudEnrollment.setFlushPolicyHistoryEnabled( enrollment.getisFlushPolicyHistoryEnabled() );
        crudEnrollment.setConfigureSSH( enrollment.getIsEnableSSH() );
        crudEnrollment.setEnrollmentProcessTextByLanguageCode( toHashMap( enrollment.getEnrollmentProcessTextByLanguageCode() ) );
        crudEnrollment.setPasswordType( enrollment.getPasswordType() );
        crudEnrollment.setRandomPasswordLength( enrollment.getRandomPasswordLength() );
        crudEnrollment.setDeveloperCertificateIdentityID( enrollment.getDeveloperCertificateIdentityID() );
        // The nested identity goes through toDevCerIdentityCrudObject, which returns null for a
        // null identity and otherwise copies the keystore bytes into a new array.
        crudEnrollment.setDeveloperCertificateIdentity( toDevCerIdentityCrudObject( enrollment.getDeveloperCertificateIdentity() ) );
        crudEnrollment.setFlushMDMCommandsOnReEnroll( enrollment.getFlushMDMCommandsOnReEnroll() );
        // The groups are appended to the list that the new CRUD object already returns; they are
        // not set as a new list. If that getter returns null, no groups are carried over. Groups
        // that are added remain the same instances as in the core object.
        if ( enrollment.getAccessGroups() != null ) {
            if ( crudEnrollment.getAccessGroups() != null ) {
                Collection<EnrollmentAccessGroup> scg = enrollment.getAccessGroups();
                if ( scg != null ) {
                    crudEnrollment.getAccessGroups().addAll( scg );
                }
            }
        }

        return crudEnrollment;
    }

    /**
     * Copies the keystore, password and filename. A null keystore is skipped, so the target keeps
     * whatever value its constructor gave it.
     */
    @Override
    public DeveloperCertificateIdentity toCoreObject(com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentity developerCertificateIdentity) {
        if ( developerCertificateIdentity == null ) {
            return null;
        }

        DeveloperCertificateIdentity developerCertificateIdentity1 = new DeveloperCertificateIdentity();

        if ( developerCertificateIdentity.getIdentityKeystore() != null ) {
            byte[] identityKeystore = developerCertificateIdentity.getIdentityKeystore();
            // Arrays.copyOf with the full length gives the target its own array. A 2048-byte
            // keystore, for example, becomes a separate 2048-byte array, so writing into one
            // leaves the other unchanged.
            developerCertificateIdentity1.setIdentityKeystore( Arrays.copyOf( identityKeystore, identityKeystore.length ) );
        }
        developerCertificateIdentity1.setKeystorePassword( developerCertificateIdentity.getKeystorePassword() );
        developerCertificateIdentity1.setFilename( developerCertificateIdentity.getFilename() );

        return developerCertificateIdentity1;
    }

    /**
     * Does the same three-property copy as the method above, in the opposite direction, including
     * the separate keystore array.
     */
    @Override
    public com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentity toDevCerIdentityCrudObject(DeveloperCertificateIdentity developerCertificateIdentity) {
        if ( developerCertificateIdentity == null ) {
            return null;
        }

        com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentity developerCertificateIdentity1 = new com.pelreren.jss.objects.computermanagementframework.enrollment.DeveloperCertificateIdentity();

        if ( developerCertificateIdentity.getIdentityKeystore() != null ) {
            byte[] identityKeystore = developerCertificateIdentity.getIdentityKeystore();
            developerCertificateIdentity1.setIdentityKeystore( Arrays.copyOf( identityKeystore, identityKeystore.length ) );
        }
        developerCertificateIdentity1.setKeystorePassword( developerCertificateIdentity.getKeystorePassword() );
        developerCertificateIdentity1.setFilename( developerCertificateIdentity.getFilename() );

        return developerCertificateIdentity1;
    }

    /**
     * Builds a new group of the same type and copies each property across. It is a shallow copy,
     * so a mutable value such as the site is shared with the source group.
     */
    @Override
    public EnrollmentAccessGroup toAccessGroup(EnrollmentAccessGroup enrollmentAccessGroup) {
        if ( enrollmentAccessGroup == null ) {
            return null;
        }

        EnrollmentAccessGroup enrollmentAccessGroup1 = new EnrollmentAccessGroup();

        enrollmentAccessGroup1.setType( enrollmentAccessGroup.getType() );
        enrollmentAccessGroup1.setUniqueID( enrollmentAccessGroup.getUniqueID() );
        enrollmentAccessGroup1.setName( enrollmentAccessGroup.getName() );
        enrollmentAccessGroup1.setLdapServerID( enrollmentAccessGroup.getLdapServerID() );
        enrollmentAccessGroup1.setEnableEnterpriseEnrollment( enrollmentAccessGroup.isEnableEnterpriseEnrollment() );
        enrollmentAccessGroup1.setEnableBYOEnrollment( enrollmentAccessGroup.isEnableBYOEnrollment() );
        enrollmentAccessGroup1.setRequireEULA( enrollmentAccessGroup.isRequireEULA() );
        enrollmentAccessGroup1.setAnySite( enrollmentAccessGroup.isAnySite() );
        enrollmentAccessGroup1.setSite( enrollmentAccessGroup.getSite() );
        enrollmentAccessGroup1.setId( enrollmentAccessGroup.getId() );

        return enrollmentAccessGroup1;
    }
}
