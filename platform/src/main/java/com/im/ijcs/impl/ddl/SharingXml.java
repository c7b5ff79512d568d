/*
 * Converts a DFSharing to and from its XML form. The constructor copies the sharing's code and
 * each granted privilege into a Grant entry, and toSharing rebuilds a DFSharing from those entries
 * in the same order. Field access means JAXB reads and writes the private fields directly, which
 * is why both classes have no-argument constructors.
 */
package com.im.ijcs.impl.ddl;

import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.commons.sharing.SharingPrivilege;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored form of the sharing of a user item.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "sharing")
final class SharingXml {

    /**
     * Written as an attribute of the sharing element and handed back unchanged to the DFSharing
     * constructor.
     */
    @XmlAttribute
    private int code;
    /**
     * Each entry becomes a repeated grant child element. The initialiser runs in the no-argument
     * constructor, so toSharing sees an empty list when no grant element was read.
     */
    @XmlElement(name = "grant")
    private List<Grant> grants = new ArrayList<>();

    private SharingXml() {
    }

    SharingXml(DFSharing sharing) {
        code = sharing.getCode();
        for (GrantedSharingPrivilege p : sharing.getPrivileges()) {
            grants.add(new Grant(p.getRole(), p.getPrivilege()));
        }
    }

    DFSharing toSharing() {
        List<GrantedSharingPrivilege> privileges = new ArrayList<>();
        // Each grant keeps its role and privilege as stored, in document order.
        for (Grant g : grants) {
            privileges.add(new GrantedSharingPrivilege(g.role, g.privilege));
        }
        return new DFSharing(code, privileges);
    }

    /** A privilege granted to a role. */
    @XmlAccessorType(XmlAccessType.FIELD)
    private static final class Grant {

        @XmlAttribute
        private String role;
        @XmlAttribute
        private SharingPrivilege privilege;

        private Grant() {
        }

        private Grant(String role, SharingPrivilege privilege) {
            this.role = role;
            this.privilege = privilege;
        }
    }
}
