/*
 * Edits an if/then/else action. It has three rows for the condition and the two branch actions,
 * and their values live in the fragment arguments under "if", "then" and "else". Tapping a row
 * opens a picker whose request code equals the row position. onActionResult stores the picked
 * value under the matching key and refreshes that row. The OK button checks the three values, then
 * sends a ConditionalAction and closes.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.core.Action;
import app.core.Condition;

import com.landetro.xedgepro.R;

public class ConditionalActionEditor extends AbstractActionFragment {

    private void applyResult() {
        Bundle args = getArgs();
        Condition condition = args.getParcelable("if");
        Action thenAction = args.getParcelable("then");
        Action elseAction = args.getParcelable("else");

        // Requires a condition with a nonzero nameRes, plus at least one branch whose actionId is
        // nonzero. For example, a condition with a then action and no else is accepted.
        if (condition != null &&
                condition.nameRes != 0 &&
                ((thenAction != null && thenAction.actionId != 0) ||
                (elseAction != null && elseAction.actionId != 0))) {
            sendParcelableResult("result", new Action.ConditionalAction(condition, thenAction, elseAction));
        } else {
            showMessageRes(R.string.condition_invalid);
            return;
        }


        // An invalid choice returns above, so the editor stays open and the user can correct it.
        closeSelf();
    }

    public ConditionalActionEditor setConditions(Condition condition, Action thenAction, Action elseAction) {
        Bundle args = getArgs();
        args.putParcelable("if", condition);
        args.putParcelable("then", thenAction);
        args.putParcelable("else", elseAction);
        return this;
    }

    @Override
    protected View createItemView(int position) {
        Context context = getContext();
        Bundle args = getArgs();
        switch (position) {
            case 0: // if
                Condition c = args.getParcelable("if");
                // Missing values are shown as placeholders but are not written back to the
                // arguments.
                if (c == null) c = new Condition.InvalidCondition();
                return new ListItem(getStringText(R.string.conditional_if), c.describe(context));
            case 1: // then
                Action a = args.getParcelable("then");
                if (a == null) a = Action.getNoneAction();
                return new IconItem(getStringText(R.string.conditional_then), a.getTitle(context), getActionIcon(a));
            default: // else
                a = args.getParcelable("else");
                if (a == null) a = Action.getNoneAction();
                return new IconItem(getStringText(R.string.conditional_else), a.getTitle(context), getActionIcon(a));
        }
    }

    @Override
    protected void onItemClick(int position) {
        switch (position) {
            case 0: // if
                // Request codes 0, 1 and 2 equal the row positions, and onActionResult uses them
                // to pick both the key and the row.
                pushFragmentForResult(new ConditionPickerEditor(), 0);
                return;
            case 1: // then
                pushFragmentForResult(new ActionListFragment().withFlagAndPair(5,
                        getStringText(R.string.conditional), getStringText(R.string.conditional_then)), 1);
                return;
            case 2: // else
                pushFragmentForResult(new ActionListFragment().withFlagAndPair(5,
                        getStringText(R.string.conditional), getStringText(R.string.conditional_else)), 2);
                return;
        }
    }

    @Override
    protected boolean onItemLongClick(int position) {
        // Only the two branch rows have a menu, whose request code equals the row. The method
        // returns true for every position, so a long-press on the condition row is consumed and
        // shows nothing.
        switch (position) {
            case 1: // then
                Action a = getArgs().getParcelable("then");
                if (a == null) a = Action.getNoneAction();
                showActionMenu(a, 1, 5);
                break;
            case 2: // else
                a = getArgs().getParcelable("else");
                if (a == null) a = Action.getNoneAction();
                showActionMenu(a, 2, 5);
                break;
        }
        return true;
    }

    @Override
    protected int getItemCount() {
        return 3;
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        setTitleRes(R.string.conditional);
        addActionButton(R.drawable.ic_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) { applyResult(); }
        });
    }

    @Override
    protected void onActionResult(Bundle result, int requestCode) {
        switch (requestCode) {
            case 0:
                Condition condition = result.getParcelable("result");
                // A null result is replaced by an InvalidCondition, which is stored, so the row
                // always has something to describe.
                if (condition == null) condition = new Condition.InvalidCondition();
                getArgs().putParcelable("if", condition);
                ListItem iLif = (ListItem) getItemView(0);
                iLif.setSubText(condition.describe(getContext()));
                break;
            case 1:
                Action thenAction = result.getParcelable("result");
                // A null result stores the default action. The else branch below does the same.
                if (thenAction == null) thenAction = Action.getDefaultAction();
                getArgs().putParcelable("then", thenAction);
                IconItem iThen = (IconItem) getItemView(1);
                iThen.setSubText(thenAction.getTitle(iThen.getContext()));
                iThen.setImageDrawable(getActionIcon(thenAction));
                break;
            case 2:
                Action elseAction = result.getParcelable("result");
                if (elseAction == null) elseAction = Action.getDefaultAction();
                getArgs().putParcelable("else", elseAction);
                IconItem iElse = (IconItem) getItemView(2);
                iElse.setSubText(elseAction.getTitle(iElse.getContext()));
                iElse.setImageDrawable(getActionIcon(elseAction));
                break;
        }
    }
}
