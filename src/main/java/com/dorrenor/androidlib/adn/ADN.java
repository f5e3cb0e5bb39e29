/*
 * Reports a completed tracking action to the CashTree ad network when Unity asks. It picks the
 * network by comparing an integer from Unity with the value bound to an enum constant. Both the
 * success message and any Error or Exception from the library call are sent to Unity as debug
 * logs.
 */
package com.dorrenor.androidlib.adn;

import com.dorrenor.androidlib.AndroidLibMain;
import com.dorrenor.androidlib.ICategory;
import com.dorrenor.androidlib.IUnityPluginEvent;
import com.garnevio.cashtree.agentcpe.CashTree;

//광고 네트워크(CashTree)에 트래킹을 보고하는 클래스
public class ADN extends ICategory {
        //Ad network의 타입. 인자가 없으면 선언 순서대로 0부터 값이 매겨진다.
        private enum ADNType{
                CashTree;

                /**
                 * Counter used by the no-argument constructor. CashTree is built with that
                 * constructor, so its value comes out as 0.
                 */
                private static int lastValue = 0;
                private int value;//타입과 bind된 데이터 값

                ADNType(){
                        SetNext(); //private
                }

                /**
                 * A constant declared with an explicit number keeps that number, and the next
                 * no-argument constant continues from that number plus one.
                 */
                ADNType(int v){
                        value = v;
                        //다음 타입은 이 값 이후부터 매겨진다.
                        SetLastValue(value + 1);
                }

                private void SetLastValue(int v){
                        lastValue = v;
                }

                private void SetNext(){
                        value = lastValue++;
                }
                public int getValue(){
                        return value;
                }
        }


        public ADN(AndroidLibMain playerActivity, IUnityPluginEvent pluginInterface) {
                super(playerActivity, pluginInterface);
        }
        public void onInit(){
        }


        public void trackADN(int type, String trackingID, boolean isDebug) {
                // Only type 0 (CashTree) is acted on; any other value returns without sending
                // anything to Unity.
                if(type==ADNType.CashTree.getValue()) {
                        try {
                                CashTree.completed(getPlayerActivity(), trackingID, isDebug);
                                getPluginInterface().onDebugLog("completed reporting tracking to the cashtree");
                        } catch (Error e) {
                                getPluginInterface().onDebugLog("Error while reporting tracking to the cashtree msg: "+e.getMessage());
                        } catch (Exception e) {
                                getPluginInterface().onDebugLog("Exception while reporting tracking to the cashtree. msg: "+e.getMessage());
                        }
                }
        }

        @Override
        public void onResume() {
                super.onResume();
        }

        @Override
        public void onPause() {
                super.onPause();
        }
}
