/*
 * Collects SortInfo entries in the order they are added and writes each as an entity element.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The sort order a user saved for the entities of a data tree.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "dataTreeSort")
public final class DataTreeSortInfo {

    @XmlElement(name = "entity")
    private final List<SortInfo> sortInfos = new ArrayList<>();

    public void addSortInfo(SortInfo sortInfo) {
        sortInfos.add(sortInfo);
    }

    public List<SortInfo> getSortInfos() {
        // Returns a read-only view, not a copy, so it shows entries added later through
        // addSortInfo.
        return Collections.unmodifiableList(sortInfos);
    }
}
