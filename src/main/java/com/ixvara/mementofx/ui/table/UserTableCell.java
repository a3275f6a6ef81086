/*
 * Table cell for user objects that shows each user as its title, with the profile avatar as the
 * graphic when one exists.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.UserFieldController.UserObject;
import com.ixvara.mementofx.ui.controls.UserAvatarView;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import java.util.List;
import java.util.function.Function;

import javafx.scene.Node;

public class UserTableCell<E extends Entry> extends ObjectsTableCell<E, UserObject> {

    public UserTableCell(IObjectOpener<E, UserObject> objectOpener, Function<ObjectsTableCell<E, UserObject>, List<UserObject>> objectCreator) {
        super(new TitledObjectStringConverter<>(), objectOpener, objectCreator);
    }

    @Override
    protected Node createObjectNodeGraphics(E row, UserObject obj) {
        // With no avatar, null is returned and no graphic is created. Otherwise a new 24 by 24
        // avatar view is built and loaded from the profile.
        if (obj.getUserProfile().getAvatar() == null)
            return null;

        UserAvatarView avatarView = new UserAvatarView();
        avatarView.setPrefSize(24, 24);
        avatarView.load(obj.getUserProfile());
        return avatarView;
    }
}
