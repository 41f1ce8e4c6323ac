package com.lanrilor.sdk.profile;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.util.List;

/**
 * Object representation of an application profile: its id, its name and the
 * certificates that come with it.
 */
public class ApplicationProfile {
    
    /*
     * The Id of the profile.
     */
    private String id;
    
    /*
     * The name of the profile.
     */
    private String name;
    
    /**
     * Null until set; there is no setter here, so a default-constructed profile always returns
     * null certificates.
     */
    private List<CertificateDefinition> certificates = null;
    
    public ApplicationProfile(){
        // no-argument
    }
    
    /**
     * Get the profile id
     */
    public String getProfileId(){
        return id;
    }
    
    
    /**
     * Get the profile name
     */
    public String getName(){
        return name;
    }
    
    public List<CertificateDefinition> getCertificates(){
        return certificates;
    }
    

    
}
