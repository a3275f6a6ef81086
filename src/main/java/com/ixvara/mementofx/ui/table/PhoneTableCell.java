/*
 * Link cell that opens its value as a tel: URI when clicked.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.URIUtils;

public class PhoneTableCell<E> extends URLTableCell<E> {

    @Override
    protected void onLinkClick(String item) {
        URIUtils.openURI("tel:" + item);
    }
}
