package com.talvoria.cordova.invoice;

class CheckActivity$12$1 implements Runnable {
    final CheckActivity$12 this$1;
    
    CheckActivity$12$1(final CheckActivity$12 this$1) {
        this.this$1 = this$1;
    }
    @Override
    public void run() {
        // The y argument is ((a + b / 2) / 2.0f); only b is halved before the sum, following Java
        // operator precedence.
        CheckActivity.access$2200(this.this$1.this$0).locationPic(6.0f, (CheckActivity.access$1700(this.this$1.this$0) + CheckActivity.access$1800(this.this$1.this$0) / 2) / 2.0f, CheckActivity.access$1900(this.this$1.this$0) / 2.0f, true);
    }
}
