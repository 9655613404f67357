package com.prinotor.boost.log4jappender;

/**
 * Storage class for the Boost credentials of a realm
 */
public class RealmConfig {

    private String realmId;
    private String user;
    private String passwd;

    /**
     * Holds a realm's id and broker credentials. realmId has no getter here.
     */
    RealmConfig(String realmId, String user, String passwd) {
        this.realmId = realmId;
        this.user = user;
        this.passwd = passwd;
    }

    String getUsername() {
        return this.user;
    }

    String getPassword() {
        return this.passwd;
    }

}
