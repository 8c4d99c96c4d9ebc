[playlist]
NumberOfEntries=1
File1=http://localhost:8934/stream
Title1=Local Radio
Length1=-1
Version=2
