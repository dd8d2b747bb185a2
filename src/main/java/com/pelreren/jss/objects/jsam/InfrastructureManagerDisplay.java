package com.pelreren.jss.objects.jsam;

import java.util.ArrayList;
import java.util.List;

/**
 * The following class represents the JSAM object to display in the view front end cmd
 */
public class InfrastructureManagerDisplay {

    Jsam jsam;

    List<ApplicationDisplay> applications;

    public InfrastructureManagerDisplay(Jsam jsam) {
        this.jsam = jsam;
        // Starts empty and mutable so the service can append one entry per installed application;
        // callers add through getApplications().
        applications = new ArrayList<>();
    }

    public Jsam getJsam() {
        return jsam;
    }

    public void setJsam(Jsam jsam) {
        this.jsam = jsam;
    }

    public List<ApplicationDisplay> getApplications() {
        return applications;
    }

    public void setApplications(List<ApplicationDisplay> applications) {
        this.applications = applications;
    }

}
