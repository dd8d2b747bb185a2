/*
 * Seeds the startup message store with one markdown message each for English, French and German.
 * Each message is the shared logo image line, a blank line, then a heading. All three are created
 * through the StartupMessageHelper bean taken from SpringBridge, and the action is ordered
 * AFTER_HELPERS.
 */
package com.pelreren.jss.database.schema.changeactions._9_7;

import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;
import com.pelreren.jss.objects.startupmessages.StartupMessage;
import com.pelreren.jss.objects.startupmessages.StartupMessageHelper;
import com.pelreren.jss.spring.SpringBridge;

@VersionChange(version = "9.7", order = VersionActionOrder.AFTER_HELPERS)
public class AddDefaultStartupMessages extends DatabaseChangeAction {
    //the descriptions are markdown, not HTML
    private static String imageURL = "![](../images/navigation/jss-logo-plain.png)";

    @Override
    public boolean process() {
        //initialize
        StartupMessageHelper startupMessageHelper = SpringBridge.beans().getStartupMessageHelper();
        // A new StartupMessage is assigned before each language, so each create call gets its own
        // instance.
        StartupMessage mess;

        //add English string
        mess = new StartupMessage();
        mess.setLanguageCode("en");
        // The row of equals signs under the text makes it a setext level-one heading in markdown,
        // and the German row is longer to match its longer text.
        mess.setDescription(imageURL + "\n\nWe'll be back." + "\n" + "==============");
        startupMessageHelper.create(mess, null);

        //add French string
        mess = new StartupMessage();
        mess.setLanguageCode("fr");
        mess.setDescription(imageURL + "\n\nBientôt de retour." + "\n" + "==============");
        startupMessageHelper.create(mess, null);

        //add German string
        mess = new StartupMessage();
        mess.setLanguageCode("de");
        mess.setDescription(imageURL + "\n\nWir sind bald wieder da." + "\n" + "=====================================");
        startupMessageHelper.create(mess, null);

        // Returns true unless one of the create calls throws, since their outcomes are not
        // checked.
        return true;
    }
}
