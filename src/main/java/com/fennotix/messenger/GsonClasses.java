/*
 * Plain data holders whose public fields Gson maps to and from JSON by field name. MessageSender
 * serializes Msgdataset for outgoing messages and reads only status from InitiateCallRes.
 */
package com.fennotix.messenger;

import java.util.ArrayList;

public class GsonClasses {
    public static class RegWithUsReq {
        public String mynumber;
        public String email;
        public String regId;
        public String result;
    }
    public static class RegWithUsRes {
        public int status;
        public boolean isNewUser;
    }
    public static class ContactsRes {
      public ArrayList<Integer> numbersIndex;
    }
    public static class ContactsResultNumber {
        public ArrayList<String> numbersString;
    }
    public static class Contacts {
        public String userNumber;
        public ArrayList<String> numbers;
        public boolean isNewUser=false;
    }
    public static class Msgdataset {
        /**
         * These field names are the JSON keys that go into the posted body.
         */
        public String mynumber;
        public String friendsno;
        public String msg;
        public String sendername;
    }
    public static class InitiateCallRes {
        public int status;
    }
}
