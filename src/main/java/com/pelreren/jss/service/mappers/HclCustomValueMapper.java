/*
 * Provides conversions that MapStruct mappers naming this Spring bean in uses, such as
 * HclSettingsMapper, select by parameter and return type. They turn lists of IPs, IP ranges and
 * commands into comma-joined strings and back, and field types into ints and back. Each to-string
 * method has a parsing partner that splits on the same separators.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.core.objects.HclCommand;
import com.pelreren.jss.core.objects.HclFieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

@Component
public class HclCustomValueMapper {


    public String singleIpListToString(List<String> singleIp){
        return StringUtils.join(singleIp, ",");
    }

    /**
     * Splitting a null string throws a NullPointerException. The returned list is fixed-size, so
     * calling add or remove on it throws UnsupportedOperationException.
     */
    public List<String> singleIpStringToList(String singleIp){
        return Arrays.asList(singleIp.split(","));
    }

    /**
     * Each pair is written as left-right. For example, the pairs (a,b) and (c,d) give "a-b,c-d". A
     * null list throws in the loop.
     */
    public String rangeIpListToString(List<Pair<String,String>> ranges){
        ArrayList<String> joinedRanges = new ArrayList<>();
        for (Pair<String, String> range : ranges) {
            joinedRanges.add(range.getLeft() + "-" + range.getRight());
        }
        return StringUtils.join(joinedRanges, ",");
    }

    public List<Pair<String,String>> rangeIpStringToList(String ranges){
        List<Pair<String,String>> ipRanges = new ArrayList<>();
        for (String ipRange : ranges.split(",")) {
            String[] ips = ipRange.split("-");
            if(ips.length == 2){
                ipRanges.add(new ImmutablePair<>(ips[0], ips[1]));
            }
        }
        return ipRanges;
    }

    public String hclCommandListToString(List<HclCommand> commands){
        ArrayList<String> strings = new ArrayList<>();
        for (HclCommand command : commands) {
            strings.add(command.getValue());
        }
        return StringUtils.join(strings, ",");
    }

    /**
     * A null or empty string (the stored form of no commands) gives an empty list. Each
     * comma-separated piece is looked up as a command value.
     */
    public List<HclCommand> hclCommandStringToList(String commands){
        ArrayList<HclCommand> hclCommands = new ArrayList<>();
        if(commands != null && !commands.isEmpty()){
            for (String command : commands.split(",")) {
                hclCommands.add(HclCommand.getCommandForValue(command));
            }
        }
        return hclCommands;
    }

    public int hclFielTypeToInt(HclFieldType hclFieldType){
        return hclFieldType.getValue();
    }

    public HclFieldType intToHclFieldType(int value){
        return HclFieldType.getForValue(value);
    }
}
