/*
 * Link cell whose click opens the item as a mailto: address.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.URIUtils;

public class EmailTableCell<E> extends URLTableCell<E> {

    @Override
    protected void onLinkClick(String item) {
        URIUtils.openURI("mailto:" + item);
    }

}
