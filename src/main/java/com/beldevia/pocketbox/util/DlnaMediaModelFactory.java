package com.beldevia.pocketbox.util;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.item.Item;

/**
 * Reads the first item of a DIDL-Lite metadata string; an empty item when there is none.
 */
public class DlnaMediaModelFactory {

    public static Item createFromMetaData(String metaData) {
        try {
            DIDLContent content = new DIDLParser().parse(metaData);
            if (!content.getItems().isEmpty()) {
                return content.getItems().get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Item();
    }
}
