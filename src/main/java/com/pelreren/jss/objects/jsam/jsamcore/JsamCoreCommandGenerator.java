/*
 * Command generator for the core JSAM application instance. It produces no commands: each call
 * returns a new, empty, modifiable list and ignores both arguments.
 */
package com.pelreren.jss.objects.jsam.jsamcore;

import com.pelreren.communication.beans.JSAMCommand;
import com.pelreren.communication.beans.JSAMServiceApplicationInstance;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.jsam.JsamApplicationInstanceCommandGenerator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class JsamCoreCommandGenerator implements JsamApplicationInstanceCommandGenerator {

    @Override
    public List<JSAMCommand> getCommands(Jsam jsam, JSAMServiceApplicationInstance lpsServiceApplicationInstance) {
        List<JSAMCommand> news = new ArrayList<JSAMCommand>();
        return news;
    }
}
