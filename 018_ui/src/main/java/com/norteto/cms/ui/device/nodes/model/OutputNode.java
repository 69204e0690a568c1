/*
 * Shows one output as a tree node whose icon depends on the output's type and status, and whose
 * HTML name carries a status label from the resource bundle. Renaming stores a local name on the
 * model and logs the change. Outputs that belong to a panel cannot be renamed.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.Panel;

import java.text.MessageFormat;
import java.util.Objects;

import org.openide.util.NbBundle;

public final class OutputNode extends BaseNode<Output> {

    public OutputNode(final Output output) {
        super(output, "Output"); //NOI18N
        update();
    }

    @Override
    protected void update() {
        assert getModel().getName() != null;
        assert getModel().getStatus() != null;
        super.setName(getModel().getName());
        // Faded when the parent is disconnected or the output is disabled.
        final boolean faded = !getModel().getParent().isConnected()
                || !getModel().isEnabled();
        setIcon(selectIcon(getModel().getType(), getModel().getStatus()), faded);
        
        ActivityLoggers.getDefaultGuiLogger().refreshSubject(getModel());
    }

    private String selectIcon(final Output.Type type, final Output.Status status) {
        // Bistable outputs use the output_ icons and all other types use the output2_ ones. Within
        // each set OPEN is blue, CLOSED is yellow and any other status is black; a monostable
        // CLOSED output gives output2_yellow.
        if (type == Output.Type.BISTABLE) {
            switch (status) {
                case OPEN:
                    return "output_blue";
                case CLOSED:
                    return "output_yellow";
                default:
                    return "output_black";
            }
        } else {
            assert type == Output.Type.MONOSTABLE;
            
            switch (status) {
                case OPEN:
                    return "output2_blue";
                case CLOSED:
                    return "output2_yellow";
                default:
                    return "output2_black";
            }
        }
    }

    @Override
    public boolean canRename() {
        return !(getModel().getParent() instanceof Panel) && super.canRename();
    }

    @Override
    public void setName(final String name) {
        final String oldName = getModel().getName();
        // The name is written as the model's local name rather than through the base node, then
        // read back to decide whether to log.
        getModel().setLocalName(name);
        final String newName = getModel().getName();
        if (!Objects.equals(oldName, newName)) {
            ActivityLoggers.getDefaultGuiLogger().logActivity(
                    "systemstruct.renameoutput",
                    getModel(),
                    String.format("%s -> %s", oldName, newName));
        }
    }

    @Override
    public String getHtmlDisplayName() {

        final StringBuilder builder = new StringBuilder(getName());

        final Output.Status status = getModel().getStatus();
        assert status != null;

        final String INFO_PATTERN = "OutputStatus.{0}.{1}"; // NOI18N
        // Keys such as OutputStatus.OPEN.label are resolved through InputNode's bundle, which
        // lives in this same package.
        final String label = NbBundle.getMessage(InputNode.class,
                MessageFormat.format(INFO_PATTERN, status, "label"));
        final String color = NbBundle.getMessage(InputNode.class,
                MessageFormat.format(INFO_PATTERN, status, "color"));
        // An empty label means the status has no suffix, so the name is shown alone.
        if (!label.isEmpty()) {
            builder.append(" <font color='#").append(color).append("'>")
                    .append("[").append(label).append("]</font>");
        }

        return builder.toString();
    }

}
