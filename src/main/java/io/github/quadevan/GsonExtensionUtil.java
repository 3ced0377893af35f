/*
 * Turns text into Java objects. Text with a '{' before its first quote that opens as {" is handed
 * to Jackson; other text is read as key=value notation such as {a=1, b=[2, 3]}. That path checks
 * bracket pairing and replaces each nested map and list with a generated placeholder key, storing
 * the parsed contents in a table. It then walks from the root entry and swaps placeholders back
 * for their contents. The placeholder counter and the per-key type table live in the instance and
 * are shared by every call.
 */
package io.github.quadevan;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UnknownFormatConversionException;

public class GsonExtensionUtil {

    /**
     * Cast to char, it becomes the letter after the sign in each generated key, while
     * mutableIdentifier is appended as digits, giving keys such as +a97.
     */
    private final int immutableIdentifier=97;
    private final String PRE_IDENTIFIER_OF_MAP ="+";
    private final String PRE_IDENTIFIER_OF_ARRAY ="-";
    private final String postIdentifier="";
    /**
     * Table keys for the outermost map and outermost list; generated keys always carry 'a' after
     * the sign, so they cannot match these.
     */
    private final String ROOT_OF_MAP = PRE_IDENTIFIER_OF_MAP +"ROOT";
    private final String ROOT_OF_ARRAY = PRE_IDENTIFIER_OF_ARRAY+"ROOT";

    /**
     * Maps a key name to a target class; convertToMap converts values of listed keys with
     * parseToClientType and all others by default typing. Lookup is by key name alone, so it
     * applies at any nesting depth.
     */
    private final Map<String,Class> dataType;

    /**
     * Pairs each bracket with its partner in both directions: a closer looks up its opener in
     * areSiblings, and an opener gives the expected closer for the error text.
     */
    Map<String,String> pairs;

    /**
     * No client types, so every value gets default typing.
     */
    public GsonExtensionUtil(){
        pairs= new HashMap();
        pairs.put("]","[");
        pairs.put("}","{");
        pairs.put("[","]");
        pairs.put("{","}");
        this.dataType= new HashMap<>();
    }

    /**
     * The given map is copied, so later changes by the caller don't reach this instance; null
     * counts as empty.
     */
    public GsonExtensionUtil(Map<String,Class> type){
        pairs= new HashMap();
        pairs.put("]","[");
        pairs.put("}","{");
        pairs.put("[","]");
        pairs.put("{","}");

        if (type == null){
            this.dataType= new HashMap<>();
        }else {
            this.dataType = new HashMap<>(type);
        }
    }

    /**
     * Source of generated placeholder keys; never reset, so keys made by one instance stay
     * distinct across calls and passes. Map keys start with "+" and array keys with "-", so the
     * two kinds cannot collide; the letter after the sign keeps a key such as -a97 from reading
     * as a number.
     */
    private int mutableIdentifier='a';

    /**
     * Example: {"a": 1} goes to Jackson and {a=1} to the key=value parser; errors come as
     * JsonProcessingException from the first and GsonExtensionUtilException from the second.
     */
    public Object toObject(String value) throws GsonExtensionUtilException, JsonProcessingException {
        if(isJsonValue(value)){
            return jsonToObject(value);
        }else{
            return mapToObject(value);
        }
    }


    /**
     * Finds the first '{' and the first quote; with no quote, or a quote before the brace, the
     * result is false. Otherwise the text between them, whitespace removed, must start with {".
     * Example: { "a": 1} gives {" so true; {a="x"} gives {a=" so false.
     */
    private boolean isJsonValue(String value){
        int i = value.indexOf("{");
        int j = value.indexOf("\"");
        if (i>=0 && i<j) {
            String substring = value.substring(i, j + 1);
            substring = substring.replaceAll("[\\n\\r\\s\\t]", "");
            return substring.startsWith("{\"");
        }
        return false;
    }

    /**
     * Validates the text, rewrites a top-level list into a one-entry map so the map parser can
     * handle it, and unwraps that entry at the end.
     */
    private Object mapToObject(String value) throws GsonExtensionUtilException {



        // Throws when a closer meets the wrong opener or none; the returned stack of openers left
        // unclosed is not used here.
        this.validateJsonString(value);

        boolean  isMapString =true;
        if (value.startsWith("[") && value.endsWith("]")){
            // For example [1, 2] becomes {TEMP=[1, 2]}, and the TEMP entry is what gets returned
            // below.
            value="{TEMP="+value+"}";
            isMapString=false;
        }

        Map<String,Object> mapOfMap= new HashMap<>();
        // Fills mapOfMap with one parsed map per placeholder plus the root map under +ROOT.
        Map<String, Object> mapEquation = splitIntoMap(value, mapOfMap);

        // Inlining changes the root map in place and returns that same map.
        Object mapObject = mapInline(mapEquation, mapEquation.get(ROOT_OF_MAP));
        if (isMapString){
            return mapObject;
        }else{
            Map<String,Object> wrapper = (Map<String, Object>) mapObject;
            if (! wrapper.isEmpty() && wrapper.containsKey("TEMP")){
                return wrapper.get("TEMP");
            }
        }
        // Reached only for a wrapped list whose parsed map lacks the TEMP entry.
        throw new GsonExtensionUtilException(String.format("Not able to parse json %s",value));
    }

    /**
     * A new mapper per call; the result is a map, list, string, number, boolean or null as the
     * JSON dictates.
     */
    private Object jsonToObject(String value) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
       return  objectMapper.readValue(value,Object.class);
    }



    /**
     * Turns a root list from splitIntoArray into nested lists: each "-" key found in the table is
     * replaced by a list of its elements, and "-" keys inside those are expanded by recursion.
     * Elements stay raw text for mapIfPresentInArray to type afterwards. Anything that is not an
     * ArrayList comes back unchanged.
     */
    private Object arrayInline(Map<String,Object> realMap,Object listObject){
        if (listObject instanceof ArrayList) {
            List<Object> list = (List<Object>) listObject;
            List<Object> inlinedList = new ArrayList<>();
            // One-slot array so the lambda can assign a fresh list per element, since captured
            // locals must be effectively final.
            final List[] expanded = {null};

            list.forEach(value->{
                expanded[0] = new ArrayList<>();
                // Elements must be text, as splitIntoArray stores them.
                String valueKey = ((String)value).trim();

                // Text such as -5 starts with the sign but is not a table key, so it stays as a
                // plain element.
                if(valueKey.startsWith(PRE_IDENTIFIER_OF_ARRAY) && realMap.containsKey(valueKey)){
                    List<Object> subArrayValue = (List)realMap.get(valueKey) ;
                    subArrayValue.forEach(x->{
                        if(((String)x).startsWith(PRE_IDENTIFIER_OF_ARRAY) && realMap.containsKey(x)){
                            Object nested = arrayInline(realMap, realMap.get(x)) ;
                            expanded[0].add(nested);
                        }else{
                            expanded[0].add(x);
                        }
                    });
                    inlinedList.add(expanded[0]);
                }else{
                    inlinedList.add(value);
                }
            });
            return inlinedList;
        }
        return listObject;
    }

    /**
     * Replaces text values of one map in place. A value holding a nested list goes through the
     * array splitter, a flat list is split on commas, and a value equal to a stored key is swapped
     * for the stored map, which is inlined too. Non-text values and text matching none of these
     * stay as convertToMap left them.
     */
    private Object mapInline(Map<String,Object> realMap,Object map){
        Map<String,Object> resultMap=(Map)map;
//        Check if map start with [ and end with ].
        resultMap.forEach((key,value)->{
            if (value instanceof String) {
                String flagKey = ((String) value).trim();
                // A list that holds a list goes through the array splitter; any other list is flat
                // and split on commas.
                if (flagKey.startsWith("[") && flagKey.indexOf("[", 1) > 0) {
                    // A fresh table for the list text; + keys for maps inside it remain as text
                    // and are resolved against realMap by mapIfPresentInArray.
                    Map<String, Object> arrayEquation = splitIntoArray(flagKey, new HashMap<>());
                    Object arrayObject = arrayInline(arrayEquation, arrayEquation.get(ROOT_OF_ARRAY));
                    mapIfPresentInArray(arrayObject, arrayObject, realMap, map);
                    resultMap.put(key, arrayObject);
                } else if (flagKey.startsWith("[")) {
                    // Example: [1, x, +a97] yields 1, "x" and the inlined map stored under +a97.
                    ArrayList<String> list = new ArrayList<>(Arrays.asList(flagKey.substring(1, flagKey.length() - 1).split(",")));
                    // "[]" is an empty list, not a list of one empty text.
                    if (flagKey.equals("[]")) list.clear();
                    List<Object> obj = new ArrayList<>();
                    list.forEach(nestedKey -> {
                        nestedKey = nestedKey.trim();
                        Object nestedObject = realMap.get(nestedKey);
                        if (nestedObject instanceof Map) {
                            Object nested = mapInline(realMap, nestedObject);
                            obj.add(nested);
                        } else {
                            obj.add(parseToDefaultType(nestedKey));
                        }
                    });
                    resultMap.put(key, obj);
                } else if (realMap.containsKey(flagKey)) {
                    // The stored map is put first and then inlined in place, so the entry ends up
                    // holding the finished object.
                    resultMap.put(key, realMap.get(flagKey));
                    mapInline(realMap, realMap.get(flagKey));
                }
            }else{
                resultMap.put(key,value);
            }
        });
        return resultMap;
    }



    /**
     * Walks every nested list and swaps, in place, "+" placeholders for their inlined maps and
     * other text for its default type.
     */
    private void mapIfPresentInArray(Object previous,Object next, Map<String,Object> realMap, Object map){
        if(next instanceof ArrayList){
            List node=(ArrayList)next;
            for (int i = 0; i < node.size(); i++) {

                if(node.get(i)instanceof String){
                    String value = ((String)node.get(i)).trim();
                    //Check if value present in Map
                    if(value.startsWith(PRE_IDENTIFIER_OF_MAP) && realMap.containsKey(value)){
                        Map object =(Map) realMap.get(value) ;
                        Object mapped = mapInline(realMap, object);
                        node.set(i, mapped);
                    }else{
                        // Example: "3" becomes Integer 3, "null" becomes null, and a + key missing
                        // from the table stays text.
                        node.set(i, parseToDefaultType(value));
                    }
                }else{
                    // Nested lists recurse; an inlined map or any other element fails the
                    // ArrayList check and is left alone.
                    mapIfPresentInArray(node,node.get(i),realMap,map);
                }

            }
        }

    }


    /**
     * Replaces every bracketed array with a generated key and stores its
     * elements under that key; the outermost array is stored under the array root key.
     */
    private Map<String, Object> splitIntoArray(String value, Map<String, Object> mapOfMap) {
        char[] chars=  value.toCharArray();
        String equation=value;
        // Holds the positions of '[' not yet closed while scanning left to right.
        Stack<BracketPosition> stack= new Stack();
        Map<String,String> keyAndNestedArray=new HashMap<>();
        for (int i = 0; i < chars.length; i++) {
            if(chars[i]=='['){
                //push
                stack.push(new BracketPosition(i,"["));

            }else if(chars[i]==']'){
                //pop the matching [
                BracketPosition pop = stack.pop();
                int index = pop.getIndex();
                // Text is cut from the original string, so an inner list is replaced before the
                // list around it. With the counter at 97, [[1, 2], [3]] gives -a97 for [1, 2] and
                // -a98 for [3], making the text [-a97, -a98]; the outer text is stored as -a99 but
                // is no longer found to replace.
                String nestedArray = value.substring(index,i+1);
                String specialIdentifier=PRE_IDENTIFIER_OF_ARRAY+(char)immutableIdentifier+mutableIdentifier+postIdentifier;
                equation=equation.replace(nestedArray,specialIdentifier);
                keyAndNestedArray.put(specialIdentifier,nestedArray);
                // One step per closed bracket, so keys within a pass all differ.
                mutableIdentifier++;
            }
        }

        // Elements are stored as the comma-split text, blanks after commas dropped, with no type
        // conversion.
        keyAndNestedArray.forEach((x,y)->{
            ArrayList<String> list =
                    new ArrayList<String>(Arrays.asList(y.substring(1,y.length()-1).split(",\\s*")));
            // Empty brackets give an empty element list.
            if (y.equals("[]")) list.clear();
            mapOfMap.put(x,list);

        });

        char[] equationChars = equation.toCharArray();
        int openSquareBracketsCount=0;
        // Counts '[' left in the rewritten text; more than one starts another pass that adds to
        // the same table.
        for (int p = 0; p < equationChars.length; p++) {
            if((equationChars[p]+"").equals("["))
                openSquareBracketsCount+=1;
        }
        if (openSquareBracketsCount>1){
            splitIntoArray(equation,mapOfMap);
        }else{
            // With several lists found, the root is the rewritten outer text split on commas:
            // [-a97, -a98] gives -a97 and " -a98", trimmed later by arrayInline. With one, the
            // root holds the rewritten text whole, so [1, 2] becomes the single element -a97.
            if(keyAndNestedArray.size()>1) {
                mapOfMap.put(ROOT_OF_ARRAY,
                        new ArrayList<String>(Arrays.asList(equation.substring(1, equation.length() - 1).split(","))));

            }else {
                mapOfMap.put(ROOT_OF_ARRAY,new ArrayList<String>(Arrays.asList(equation)));
            }
        }


        return mapOfMap;

    }

    /**
     * Replaces every braced map with a generated key and stores its parsed
     * entries under that key; the outermost map is stored under the map root key.
     */
    private Map<String,Object> splitIntoMap(String value,Map<String,Object> mapOfMap) throws GsonExtensionUtilException {
        char[] chars = value.toCharArray();
        String equation=value;

        // Holds the positions of '{' not yet closed.
        Stack<BracketPosition> stack= new Stack();
        Map<String,String> keyAndNestedMap=new HashMap<>();
        for (int i = 0; i < chars.length; i++) {
            if(chars[i]=='{'){
                //push
                stack.push(new BracketPosition(i,"{"));
            }else if(chars[i]=='}'){
                BracketPosition pop = stack.pop();
                int index = pop.getIndex();
                // For {a=1, b={c=2}} on a new instance, {c=2} becomes +a97 and the text becomes
                // {a=1, b=+a97}; the outer text no longer occurs there, so it is recorded as +a98
                // but not replaced.
                String nestedMap = value.substring(index,i+1);
                String specialIdentifier=PRE_IDENTIFIER_OF_MAP+(char)immutableIdentifier+mutableIdentifier+postIdentifier;
                equation=equation.replace(nestedMap,specialIdentifier);
                keyAndNestedMap.put(specialIdentifier,nestedMap);
                mutableIdentifier++;
            }
        }

        for (Map.Entry<String,String> entry : keyAndNestedMap.entrySet()) {
            // Each recorded text, as cut from the original string, is parsed by convertToMap and
            // stored under its key.
            mapOfMap.put(entry.getKey(), convertToMap(entry.getValue()));
        }

        char[] finalEquationArray = equation.toCharArray();
        // Counts '{' left in the rewritten text; more than one starts another pass that adds to
        // the same table.
        int openCurlyBracesCount=0;
        for (int index = 0; index < finalEquationArray.length; index++) {
            if((finalEquationArray[index]+"").equals("{"))
                openCurlyBracesCount+=1;
        }
        if (openCurlyBracesCount>1){
            splitIntoMap(equation,mapOfMap);
        }else{
            // With several maps, the root is parsed from the rewritten text, so {a=1, b=+a97}
            // yields a=1 and b="+a97" for mapInline to resolve. A lone map is parsed from the
            // original text.
            if(keyAndNestedMap.size()>1) {
                mapOfMap.put(ROOT_OF_MAP,
                       convertToMap(equation));
            }else {
                mapOfMap.put(ROOT_OF_MAP,convertToMap(value));
            }
        }

        return mapOfMap;
    }

    /*Find all keys and values in one map*/
    private Map<String,Object> convertToMap(String textString) throws GsonExtensionUtilException {
        if (textString == null || textString.isEmpty()) return new HashMap<>();
        textString = textString.substring(1, textString.length() - 1);
        // Limit -1 keeps trailing empty pieces, so {a=} still has a second piece and maps a to
        // empty text.
        String[] keyAndValue = textString.split("=", -1);

        Map<String,Object> map = new HashMap<>();
        int size=keyAndValue.length;
        if ( size== 1) return new HashMap<>();

        // Check for last value
        // if last value has \n then trim the string after \n
        String lastValue=keyAndValue[size-1];
        lastValue = lastValue.replaceAll(" ", "");
        if (lastValue.endsWith("\n")) {
            int i = keyAndValue[size - 1].lastIndexOf("\n");
            if (i >= 0)
                keyAndValue[size - 1] = keyAndValue[size - 1].substring(0, i + 1).trim();
        }

        String key;
        String value;
        // Only the first key has all whitespace stripped; later keys are trimmed at their ends.
        String advanceKey =keyAndValue[0].replaceAll("\n","").replaceAll("\t","").replaceAll("\\s","").replace("\r","");
        try {
            // The last piece is only a value and is handled after the loop.
            for (int i = 1; i < size - 1; i++) {
                int commaIndex = (keyAndValue[i]).lastIndexOf(",");
                // No comma: this '=' is part of the value, so the piece joins the next one; a piece
                // holding '{' opens a nested map, whose text is parsed under its own key.
                if (commaIndex < 0 && !keyAndValue[i].contains("{")) {
                    keyAndValue[i + 1] = keyAndValue[i] + "=" + keyAndValue[i + 1];
                    continue;
                }
                key = keyAndValue[i].substring(commaIndex + 1);
                key = key.trim();
                value = keyAndValue[i].substring(0, commaIndex).trim();

                if (dataType.containsKey(advanceKey)) {
                    map.put(advanceKey, parseToClientType(value, dataType.get(advanceKey)));
                } else {
                    map.put(advanceKey, parseToDefaultType(value));
                }
                // The key found in this piece names the value held in the next one.
                advanceKey = key;
            }
            if (dataType.containsKey(advanceKey)) {
                map.put(advanceKey, parseToClientType(keyAndValue[size - 1].trim(), dataType.get(advanceKey)));
            } else {
                map.put(advanceKey, parseToDefaultType(keyAndValue[size - 1].trim()));
            }


        }catch (UnknownFormatConversionException | GsonExtensionUtilException e){
            // Conversion errors pass on; any other exception is dropped by the next catch, and the
            // entries gathered so far are returned.
            throw e;
        }catch( Exception  ex){
        }

        return map;
    }

    /**
     * Tries, in order: + keys kept as text, null in any case, true or false in any case, then int,
     * long and double, falling back to trimmed text. Example: 5 gives Integer, 3000000000
     * overflows int and gives Long, 1.5 gives Double, abc stays text.
     */
    private Object parseToDefaultType(String value) {
        if (value.startsWith(PRE_IDENTIFIER_OF_MAP)) {
            return value;
        }
        else if (value.equalsIgnoreCase("null"))
            return null;
        else {
            try{
                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
                    return Boolean.parseBoolean(value);
                }
            }catch (NumberFormatException ex){

            }
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                try{
                    return Long.parseLong(value);
                }catch (NumberFormatException ex1) {
                    try{
                        return Double.parseDouble(value);
                    }catch (NumberFormatException ex2){
                        return value.trim();
                    }
                }
            }

        }
    }

    /**
     * Boolean.valueOf never throws and gives false for anything but true in any case; number
     * parsing failures become a GsonExtensionUtilException naming the value and class. A class
     * outside these five leaves the text as is.
     */
    private Object parseToClientType(String value, Class type) throws GsonExtensionUtilException {
        try {
            if (Boolean.class.equals(type)) {
                return Boolean.valueOf(value);

            } else if (Integer.class.equals(type)) {
                return Integer.valueOf(value);

            } else if (Long.class.equals(type)) {
                return Long.valueOf(value);

            } else if (Float.class.equals(type)) {
                return Float.valueOf(value);

            } else if (Double.class.equals(type)) {
                return Double.valueOf(value);

            } else {
               return value;
            }
        }catch (Exception e){
           throw new GsonExtensionUtilException(String.format("Illegal parsing '%s' to type: %s", value, type));
        }
    }

    /**
     * Pushes each opener and checks each closer against the last open one; brackets inside quoted
     * text count too. Returns the openers left unclosed.
     */
    private Stack<String> validateJsonString(String value) throws GsonExtensionUtilException {
        Stack<String> jsonCharStack=new Stack();
        char[] chars= value.toCharArray();
        for(int i=0;i<chars.length;i++){
            String character=chars[i]+"";
            if(character.equals("{") || character.equals("[")){
                jsonCharStack.push(character);


            }
            if(character.equals("}") || character.equals("]")){
                    checkSibling(value, jsonCharStack, i, character);

            }

        }
        return jsonCharStack;
    }

    /**
     * The mismatch error extends Throwable, not Exception, so it passes this catch; only popping
     * with no opener raises an exception that the catch turns into the second message.
     */
    private void checkSibling(String json, Stack<String> jsonCharStack, int i, String character) throws GsonExtensionUtilException {
        try {
            String popChar = jsonCharStack.pop();
            if (!areSiblings(character, popChar)) {
                throw new GsonExtensionUtilException(String.format("invalid json: %s at place: %s, illegal bracket closed: %s, should be %s ", json, i, character, pairs.get(popChar)));
            }
        } catch (Exception e) {
            //If stack is empty we got exception
            throw new GsonExtensionUtilException(String.format("invalid json: %s, duplicate key: %s", json, character));
        }
    }

    private boolean areSiblings(String character, String pop) {
        // Example: ] after [ matches because pairs maps ] to [; ] after { fails.
        return pop.equals(character) || (!pairs.containsKey(character)) || pairs.get(character).equals(pop);
    }

    /**
     * Records where an opening bracket sits so the matching closer can cut out the text between
     * them.
     */
    class BracketPosition{
        int index;
        String symbol;
        public BracketPosition(int index, String s) {
            this.index=index;
            this.symbol=s;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getSymbol() {
            return symbol;
        }

        public void setSymbol(String symbol) {
            this.symbol = symbol;
        }

        @Override
        public String toString() {
            return "BracketPosition{" +
                    "index=" + index +
                    ", symbol='" + symbol + '\'' +
                    '}';
        }

    }
}
