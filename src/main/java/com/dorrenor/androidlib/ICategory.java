/*
 * Base class for the categories that AndroidLibMain holds. Each one keeps the activity and the
 * plugin event sink it was built with. Every lifecycle hook does nothing by default, and the two
 * result hooks return false, so the host can offer a result to one category after another until
 * one of them returns true.
 */
package com.dorrenor.androidlib;

import android.content.Intent;

//AndroidLibMain에 등록되는 카테고리(Device, Push, Billing, UI, Photo, ADN)의 기본 클래스.
//생명주기 함수는 기본으로 아무것도 하지 않고, 필요한 카테고리만 Override 한다.
public abstract class ICategory {
        private AndroidLibMain _playerActivity;
        private IUnityPluginEvent _pluginInterface;

        public ICategory(AndroidLibMain playerActivity, IUnityPluginEvent pluginInterface) {
                _playerActivity = playerActivity;
                _pluginInterface = pluginInterface;
        }

        public AndroidLibMain getPlayerActivity() {
                return _playerActivity;
        }

        public IUnityPluginEvent getPluginInterface() {
                return _pluginInterface;
        }

        //카테고리마다 다른 ID (클래스 이름으로 정해진다)
        public int getCategoryID() {
                // The ID is the hash of the runtime class's full name, so every instance of one
                // subclass has the same ID. This is why a new instance's ID finds the category
                // that is already registered.
                return getClass().getName().hashCode();
        }

        public void onInit() {}
        public void onCreate() {}
        public void onResume() {}
        public void onPause() {}
        public void onDestroy() {}
        public void onWindowFocusChanged(boolean hasFocus) {}

        //처리했으면 true를 돌려준다.
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                return false;
        }

        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                return false;
        }
}
