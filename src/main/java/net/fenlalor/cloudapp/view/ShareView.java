/*
 * An activity with no members, so it behaves exactly as BaseActivity.
 */
package net.fenlalor.cloudapp.view;

import net.fenlalor.cloudapp.home.BaseActivity;

public class ShareView extends BaseActivity {

}
