a2:
O2,true
O3,true
